/*
 * Loading screen showing an intro image, a label image and a progress bar with a percentage in a
 * bitmap font. The constructor loads these and starts a thread that every 150 ms raises the shared
 * loadingProgress by one, up to 95, and repaints. paint recomputes the size and bar layout from
 * the device's open or closed state each time, so a form-factor event only needs a repaint.
 */
package unnamed;

import com.sprintpcs.util.SystemEventListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable, SystemEventListener {
	private Image placeholderImage = null;
  private Image image1; //Pre-Intro
	private Image image2; //Loading txt
  private Display display; //parent display
  public boolean ready, running;
  public Thread thread;
  private int dotIndex, dotCounter, screenWidth, screenHeight, x, y, barTxtX, barTxtY, barX, barY, barW, barH;
	/**
	 * Shared percentage; other code may set it, the thread only raises it while below 95, and the
	 * bar is clamped to full width above 100.
	 */
	public static int loadingProgress;
	private BitmapFont smallFont;
	private BitmapText percentText;

  public SplashCanvas(Display display) {
    this.display = display;
    loadResources();
  }

  private void loadResources() {
		ready = false;
		running = true;

    this.screenWidth = this.getWidth();

		// paint replaces this height before drawing.
		String heightStr = "180";
		try
		{
			this.screenHeight = Integer.parseInt(heightStr);
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}

		x =0;
    y = 0;

    try {
			image1 = Image.createImage("/pre_intro.png");
			image2 = Image.createImage("/loading_text.png");

			if (screenWidth > image1.getWidth()) x = (screenWidth - image1.getWidth()) / 2;

			smallFont = BitmapFont.load("/small_num.bmf");

			// Example: a 40 by 10 label image on a 176 by 180 screen gives a bar at 45, 168 sized
			// 126 by 10, with text at 103, 167.
			barX = 5 + image2.getWidth();
			barY = screenHeight - image2.getHeight() - 2;
			barW = screenWidth - barX - 5;
			barH = image2.getHeight();

			barTxtX = barX + barW/2 - 5;
			barTxtY = barY - 1;
    } catch (Exception e) {
      e.printStackTrace();
    }

    dotIndex = 0;
    dotCounter = 0;
    thread = new Thread(this);
    thread.start();
  }

  public void paint(Graphics g) {
		if(com.sprintpcs.util.System.getSystemState("sprint.device.formfactor").equals("CLOSED"))
		{
			screenWidth = 176; screenHeight = 180;

			// Closed, the intro image is centred by shifting it left: 220 wide gives x = -22.
			x = -((image1.getWidth() - screenWidth) / 2);
		} else {
			//Flip open
			screenWidth = 220; screenHeight = 140;

			x =0;
		}
		barX = 5 + image2.getWidth();
		barY = screenHeight - image2.getHeight() - 2;
		barW = screenWidth - barX - 5;
		barH = image2.getHeight();

		barTxtX = barX + barW/2 - 5;
		barTxtY = barY - 1;

		g.setColor(0xFFFFFF);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.drawImage(image1, x, y, g.TOP | g.LEFT);
		g.drawImage(image2, 3, barY, g.TOP | g.LEFT);
		g.setColor(0x026472);
		g.drawRect(barX, barY, barW, barH);
		g.setColor(0x47C8C1);
		// Example: barW 126 at 50% fills 63 pixels, starting one pixel inside the outline.
		int size = barW * loadingProgress / 100;
		if (size > barW) size = barW;
		g.fillRect(barX + 1, barY + 1, size, barH - 1);

		percentText = smallFont.render(new StringBuffer().append(loadingProgress).append("%").toString());
		percentText.setBox(0, 0, 0, 36);
		percentText.draw(barTxtX, barTxtY, g);

  }

  public void run() {
    try {
      Thread.currentThread().sleep(8);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    // Loops until running turns false; exceptions, interruption included, are ignored so ticking
    // goes on.
    while (running) {
      try {
				dotIndex = (dotIndex + 1)%3;
        dotCounter =  (dotCounter + 1)%5;
				if(loadingProgress < 95) loadingProgress++;

				this.repaint();

        Thread.currentThread().sleep(150);
      } catch (Exception ex) { }
    }
  }

  public void systemEvent(String key, String value) {
    if (key.equals("sprint.device.formfactor")) {
      // Each form-factor event repaints; paint reads the new layout and the one thread keeps the loop.
      repaint();
    }
  }

 /**
  * Reports 176 by 180 when closed and 220 by 140 when open, the sizes paint uses.
  */
 public int getHeight() {
 		if(com.sprintpcs.util.System.getSystemState("sprint.device.formfactor").equals("CLOSED")) return 180;
 		return 140;
  }

  public int getWidth() {
		if(com.sprintpcs.util.System.getSystemState("sprint.device.formfactor").equals("CLOSED")) return 176;
 		return 220;
  }
}
