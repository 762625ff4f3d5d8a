/*
 * Shows a loading screen with an image, a label and a progress bar whose percentage a background
 * thread raises every quarter second. The constructor loads the images and bitmap font, lays out
 * the bar from the screen size and starts the thread. paint redraws from the shared static
 * progress. Cancel parks the animation and replaces the midlet's network thread with a fresh one,
 * and wakeUp resumes a parked loop.
 */
package unnamed;

import com.moderati.j2me.FakerMidlet;
import com.sprintpcs.util.SystemEventListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingCanvas extends Canvas implements CommandListener, Runnable, SystemEventListener {

	private int originX = 0;
	private int originY = 36;
	private int width;
	private int height;
	private Command cancelCommand;
	private int frameIndex;
	private int tick;
	public static Image loadingText;
	public static int progress;
	public boolean running;

	private FakerMidlet midlet;
	public static Image[] preloadFrames;
	public static Thread thread;
	private boolean stopped = false;

	private BitmapFont smallFont;
	private BitmapText percentText; 

	// Progress Text Area 
	private int frameX; 
	private int frameY;
	private int textX, textY;
	private int barX, barY;
	private int barWidth, barHeight, frameHeight;

	/**
	 * 
	 * @param faker
	 */
	public LoadingCanvas(FakerMidlet faker) {
		this.midlet = faker;
		this.tick = 0;
		this.width = getWidth();
		this.height = getHeight();
		this.cancelCommand = new Command("Cancel", Command.BACK, 6);
		this.running = true;
		try {
			preloadFrames = new Image[1];
			preloadFrames[0] = Image.createImage("/pre_loading.png");
			loadingText = Image.createImage("/loading_text.png");
			smallFont = BitmapFont.load("/small_num.bmf");
			// Initial
			frameX = 0;
			// Bar and text positions are fixed here from the size at construction and are not
			// recomputed in paint; only the image position follows later form factor changes.
			frameY = width/3 - 1;
			textX  = 3;
			textY  = frameY + preloadFrames[0].getHeight() +1;
			barX   = 5 + loadingText.getWidth();
			barY   = frameY + preloadFrames[0].getHeight() +1;
			// Example: a width of 176 and a 40-pixel label give barX 45 and barWidth 126.
			barWidth   = width - barX - 5;
			barHeight  = loadingText.getHeight();
			frameHeight= preloadFrames[0].getHeight();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.addCommand(this.cancelCommand);
		this.setCommandListener(this);

		thread = new Thread(this);
		thread.start();
	}

	public synchronized void run() {
		while (true) {
			try { 
				// When stopped, the loop parks in wait() until wakeUp notifies it. wait(250) also
				// releases the lock, so wakeUp can cut a pause short.
				if (!running) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
					continue;
				}
				tick = (tick + 1) % 5;
				// Progress climbs by 2 from its current value and stops once it passes 95:
				// starting from 0 it ends at 96, so the bar never fills on its own.
				if (progress < 95) {
					progress += 2;
				}
				frameIndex = 0;
				repaint();
				wait(250L);
			} catch (Exception e) {
				midlet.addAlert("loading Error", e.getMessage(), 4);
				running = false;
			} catch (Error e) {
				midlet.addAlert("Loading error", e.getMessage(), 4);
				running = false;
			}
		}
	}

	public void paint(Graphics g) {
		// The size is chosen by the form factor state: 176×180 with the image at the left when
		// closed, and 220×140 with the image centered otherwise.
		if (com.sprintpcs.util.System.getSystemState("sprint.device.formfactor").equals("CLOSED")) {
            this.width = 176;
			this.height = 180;
			frameX = 0;
		    frameY = width/3 - 1;
		} else {
			this.width = 220;
			this.height = 140;
			frameX = (width - preloadFrames[frameIndex].getWidth()) / 2;
            frameY = height/3 - 1;
        }		
		
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		
		g.drawImage(preloadFrames[this.frameIndex], frameX, frameY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(loadingText, 3, textY, Graphics.TOP | Graphics.LEFT);
		
		g.setColor(0x026472);
		g.drawRect(barX, barY, barWidth, barHeight);
		g.setColor(0x47C8C1);
		// Example: a barWidth of 126 at 50% fills 63 pixels. The clamp keeps a progress above 100
		// inside the frame.
		int progressWidth = (barWidth * progress) / 100;
		if (progressWidth > barWidth) 
			progressWidth = barWidth;
		g.fillRect(barX+1, barY+1, progressWidth, barHeight-1);
		// Update Percent Value
		percentText = smallFont.render(progress+"%");
		percentText.setBox(0, 0, 0, 36);
		percentText.draw(barX + barWidth/2 - 5, barY- 1, g);
	}

	public void commandAction(Command c, Displayable s) {
		if (c == cancelCommand) {
			// Marks the current network thread cancelled and stopped, then starts a new one on the
			// base URL; the loader loop stays parked until wakeUp.
			this.midlet.networkThread.cancelled = true;
			this.midlet.networkThread.running = false;
			running = false;
			this.midlet.networkThread = new NetworkThread(this.midlet,
					FakerMidlet.baseUrl);
			this.midlet.networkThread.start();
		}
	}

	public synchronized void wakeUp() {
		notify();
	}
	
	public void systemEvent(String key, String value) {
		// Each form factor change re-reads the size and repaints; the one thread keeps running run().
		if (key.equals("sprint.device.formfactor")) {
			this.width  = getWidth();
			this.height = getHeight();
			repaint();
		}
	}

	public int getHeight() {
		 if (com.sprintpcs.util.System.getSystemState("sprint.device.formfactor").equals("CLOSED"))
			 	return 180;
		 
		 return 140;
	}

	public int getWidth() {
		 if (com.sprintpcs.util.System.getSystemState("sprint.device.formfactor").equals("CLOSED"))
			 	return 176;
		 
		 return 220;
	}
}
