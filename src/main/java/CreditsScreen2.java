/*
 * Shows a black screen with credit text and returns to the main menu after a countdown. resume
 * sets the count and starts the shared timer, and each onTimer tick lowers the count. A key press
 * zeroes it so the next tick leaves, and refresh stops the timer.
 */
import javax.microedition.lcdui.Graphics;

public final class CreditsScreen2 extends BaseScreen {
    public int timer;

    public final void enter(Object marker) {
        super.active = true;
    }
    
    public final void drawOverlay(Graphics g, int w, int h) {
        g.setColor(0,0,0);
        g.fillRect(0,0,w,h);
    }

    /**
     * Allows 13 onTimer calls before the return to the title screen.
     */
    public final void resume() {
        this.timer = 13;
        bluelava.startTimer();
    }

    public final void refresh() {
        bluelava.stopTimer();
    }

    public final boolean keyPressed(int keyCode) {
        timer = 0; // leave on the next tick
        return true;
    }

    public final boolean onTimer() {
        // Example: after resume the count runs 13, 12, and so on, and the 13th tick brings it to 0
        // and resets to the menu. After a key press it goes from 0 to -1 on the very next tick.
        timer--;
        if (timer <= 0) // go back to the title screen
            bluelava.reset("mainmenu",null);
        return true;
    }

    public final void paint(Graphics g, boolean x) {
        g.drawImage(bluelava.backBuffer,0,0,20);
        
        // cx is the horizontal midpoint, shared by every line below.
        int cx = bluelava.getScreenWidth()>>1;
        // On screens taller than 176 pixels the text starts 25 pixels down instead of 5. Lines
        // inside one credit are 12 pixels apart, and a gap of 14 separates credits.
        int cy = bluelava.getScreenHeight() > 176 ? 25 : 5;

        Renderer.smallFont.drawText(g, "TETRIS $ & (C) 1985-2007", cx, cy, 1);
        cy += 12;
        Renderer.smallFont.drawText(g, "NORTHWIND GROUP.", cx, cy, 1);
        cy += 14;
        Renderer.smallFont.drawText(g, "LICENSED TO", cx, cy, 1);
        cy += 12;
        Renderer.smallFont.drawText(g, "BLOCKWORKS LTD.", cx, cy, 1);
        cy += 14;
        Renderer.smallFont.drawText(g, "GAME DESIGN BY", cx, cy, 1);
        cy += 12;
        Renderer.smallFont.drawText(g, "JOHN DOE.", cx, cy, 1);
        cy += 14;
        Renderer.smallFont.drawText(g, "LOGO DESIGN BY ", cx, cy, 1);
        cy += 12;
        Renderer.smallFont.drawText(g, "JANE ROE.", cx, cy, 1);
        cy += 14;
        Renderer.smallFont.drawText(g, "ALL RIGHTS RESERVED.", cx, cy, 1);
        cy += 12;
        Renderer.smallFont.drawText(g, "SUB-LICENSED TO", cx, cy, 1);
        cy += 12;
        Renderer.smallFont.drawText(g, "SAMPLE GAMES CORP.", cx, cy, 1);
        cy += 14;
        Renderer.smallFont.drawText(g, "GAME TECHNOLOGY (C) 2007", cx, cy, 1);
        cy += 12;
        Renderer.smallFont.drawText(g, "SAMPLE GAMES CORP.", cx, cy, 1);
    }
}
