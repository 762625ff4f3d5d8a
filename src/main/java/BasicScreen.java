import javax.microedition.lcdui.Graphics;

/**
 * Contract the canvas drives: update once per frame, render on repaint.
 */
public interface BasicScreen {
	// hide widgets
	void hide();

	// show widgets
	void show();

	// update logic with fixed period
	void update();

	// render the screen
	void render(Graphics g);

	// relayout screen for different screen size
	void relayout();

}
