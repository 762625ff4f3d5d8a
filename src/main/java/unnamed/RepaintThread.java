/*
 * Background loop that repaints the current screen when it, or an animated item, asks for it. Once
 * no screen is current, it reloads through ImageLoader after a requested reset.
 */
package unnamed;

public class RepaintThread extends Thread {
	
	public static boolean resetRequested;
	
	private static CommandSet animators;
	
	
	public void run() {
		// Number of milliseconds to sleep before each loop
		long ms = 100;
		boolean needsRepaint;
		Display2 screen;
		// Sleeps 100 ms after a repaint and 300 ms while no screen is current; otherwise the last
		// delay is kept.
		while(true) {
			try {
                Thread.sleep(ms);

                screen = ImageLoader.currentScreen;
            	if (screen == null) {
            		if (RepaintThread.resetRequested) {
            			ImageLoader.reload();
            			RepaintThread.resetRequested = false;
            		}
            		ms = 300;
            		continue;
            	}
            
                needsRepaint = screen.needsRepaint();
            	if (animators != null) {
            		Object[] items = animators.getItems();
	            	// The item array is read only up to its first null entry.
	            	for(int i = 0; i < items.length; i++) {
	            		Object item = items[i];
	            		if (item == null) {
	            			break;
	            		}
            			needsRepaint |= ((BaseItem2) item).tickCursor();
	            	}
            	}
                if (needsRepaint) {
                    screen.repaint();
                    ms = 100;
                }
                if (RepaintThread.resetRequested) {
                	// Clearing currentScreen sends the next pass into the reload branch above.
                	if (ImageLoader.display.getCurrent() != screen) {
                		ImageLoader.currentScreen = null; // Resets the screen upon the next loop
                	}
                }
            } catch (InterruptedException e) {
            	continue;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
	}
	
}
