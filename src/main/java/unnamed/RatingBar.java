/*
 * Shows a five-step rating as a row of filled and empty images under a caption image on a white
 * rounded box, and lets the left and right keys change it. Its size comes from the images loaded
 * in the constructor, so computeWidth, computeHeight and paintContent all depend on those images.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RatingBar extends CustomContentItem implements Runnable {
	private Image filledImage;
    private Image emptyImage;
    private Image textImage;
	public int rating;
	private int spacing;
	private boolean pendingRedraw = true;
	private boolean running;
	

	public RatingBar(String label, int rating) {
		super(null);
		spacing = 1;
		this.rating = rating;
		try {
			textImage = Image.createImage("/rating2_text.png");
			filledImage = Image.createImage("/rating2_filled.png");
			emptyImage = Image.createImage("/rating2_empty.png");
		} catch (IOException ioe) {
			// Ignore.
		}
	}

	
	public int computeWidth() {
		// Five slots of image width plus spacing, plus 11 pixels. An 11-pixel image with spacing 1
		// gives 5 * 12 + 11 = 71.
		return 5 * (filledImage.getWidth() + spacing) + 11;
	}
	
	
	public int computeHeight() {
		return filledImage.getHeight() + spacing + 23;
	}
	
	
	public int getContentWidth(int width) {
		return computeWidth();
	}
	
	
	public int getContentHeight(int height) {
		return computeHeight();
	}
	
	
	public void paintContent(Graphics g, int width, int height) {
		g.setColor(0xffffff);
		g.fillRoundRect(0, 0, width, height, 8, 8);
		g.drawImage(textImage, 1, 0, Graphics.LEFT | Graphics.TOP);
		
		int x = 1;
		int y = textImage.getHeight() + 5;
		// Slot i is filled when i is below rating, so rating 3 draws three filled images and then
		// two empty ones.
		for (int i = 0; i < 5; i++) {
			if (i < rating) {
				g.drawImage(filledImage, x, y, Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawImage(emptyImage, x, y, Graphics.LEFT | Graphics.TOP);
			}
			x += filledImage.getWidth() + spacing;
		}
	}
	
	
	public boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect) {
		// Always perform a repaint.
		pendingRedraw = true;
		
		// Up and down leave the item; left and right change the rating.
		if (dir == Canvas.DOWN || dir == Canvas.UP) {
			// Returning false lets focus move on to the neighbouring item.
			pendingRedraw = false;
			return false;
		} else {
			if (dir == Canvas.LEFT) {
				// These checks keep key changes within 0 to 5; the constructor's value is not
				// checked.
				if (rating > 0) {
					rating--;
					System.out.println("LEFT key.");
				}
			} else if (dir == Canvas.RIGHT) {
				if (rating < 5) {
					rating++;
				}
			}
			
			// Changing the bar's graphics requires repainting.
			requestRepaint();
			invalidate();
			return true;
		}
	}
	
	
	public void onStyleChanged() {
		pendingRedraw = false;
		requestRepaint();
	}
	
		
	public void run() {
		while(running) {
			requestRepaint();
		}
		try {
			Thread.sleep(50);
		} catch(InterruptedException ie) {				
			// Ignore.
		}
		
	}
}
