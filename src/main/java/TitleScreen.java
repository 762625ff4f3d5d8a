import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Title flow as a state machine keyed on counters[3]. 4 loads the splash art, 5 plays the splash,
 * 6 asks about sound, 7 loads the choose-game art and 8 waits on it. 9 loads the title art and 10
 * waits on the title. 16 loads the sign art and 17 shows the signs. Only update() and the menu key
 * handlers move between states; render() only reads the state.
 */
public class TitleScreen implements BasicScreen
{

    private CombineDemo combineDemo;

    private GameCanvas canvas;

    
    private MenuOverlay menu;
    private TextBox textBox;
    private TextBox pendingTextBox;
	private Image[] images = new Image[16];
	/**
	 * Slot roles: [2] blink timer, [3] state, [4] splash frame size, [5] splash time left, [7] to
	 * [9] splash animation phases, [10] splash tick count, [11] time on the title since the last
	 * reset.
	 */
	private int[] counters = new int[12];

	private int keyRepeatCount;
	private int lastSelection;
	private int currentMenu = -1;
	private int pendingIndex = 0;
	private boolean blinkOn = false;
	private boolean busy = false;
	private int scrollX = 0;
	private boolean scrollReversed = false;
	private int frame;
	private int helpItem = 0;

    public TitleScreen(GameCanvas gameCanvas, int startMode)
    {
        try 
        {
		    canvas = gameCanvas;
            combineDemo = SystemData.combineDemo;
            
            currentMenu = -1;

			// 0 selects the full start with the splash; any other value is used directly as the
			// first state.
			if (startMode == 0)
			{
	            counters[3] = 4;
			}
			else
			{
	            counters[3] = startMode;
			}

        } 
        catch (Exception e) 
        {
        }
    }

    /**
     * Called once per tick. Key input is taken from SystemData.pressedKeys, and only in states
     * whose menu or prompt is up.
     */
    public void update() 
    {
		try 
		{
			switch(counters[3])
			{
				case 4: //load cutscene/logo
					canvas.clearSoftLabels();
					try 
					{
						images[0] = Image.createImage("/splash_anim.png");
						images[1] = Image.createImage("/splash_logo.png");
					} 
					catch (Exception e) 
					{
					}
					// If either load above failed, images[0] is still null and getHeight throws.
					// The outer catch then leaves the state at 4, so the load is tried again next
					// tick.
					counters[4] = images[0].getHeight();
					// Splash length, counted down by SystemData.frameTime each tick. With 50 per
					// tick the question appears on the 41st tick, once the total drops below 0.
					counters[5] =  2000;
					counters[3] = 5; //5 = cutscene
					return;

				case 5: //cutscene
					// Phases repeat every 4 and every 2 ticks. render() uses them to step the
					// chasing sprites by whole frame widths.
					counters[10] += 1;
					counters[7] = counters[10] % 4;
					counters[8] = counters[10] % 2;
					counters[9] = counters[10] % 4;
					
					counters[5] -=  SystemData.frameTime;
					if(counters[5] < 0){ 
						showMenu(29, false); //29 = "start the game with sound?"
						counters[3] = 6; // 6 = sound question
					}
					return;
					
				case 6: //sound question
					handleKey(SystemData.pressedKeys);
					return;

				case 7: //load the choose game menu
					
					SystemData.setGameVariant(0);
					showMenu(34, false); //34 = choose game
					counters[3] = 8;// 8 = title, choose game, wait to select
					try 
					{
						images[6] = Image.createImage("/namco.png");
						images[7] = Image.createImage("/pac_right_anim.png");
						images[10] = Image.createImage("/ms_left_anim.png");
						images[5] = Image.createImage("/ms_copyright.png");
					}
					catch (Exception ex) 
					{
					}

					// The key is passed on in the same tick the menu is built, so state 8 sees
					// input from the start.
					handleKey(SystemData.pressedKeys);
					return;

				case 8: //title, choose game, wait to select
					handleKey(SystemData.pressedKeys);
					return;

				case 9: //load the main menu art (without a cut scene)
					try
					{                   
						//load the title screen art
						images[0] = null;
						images[1] = null;
						// The splash images are dropped and collected before the title art loads,
						// so both sets are never held at once.
						System.gc();
						images[2] = Image.createImage("/pac_title.png");
						images[4] = Image.createImage("/pac_copyright.png");
						images[3] = Image.createImage("/ms_title.png");
						images[5] = Image.createImage("/ms_copyright.png");
						images[6] = Image.createImage("/namco.png");
						images[14] = Image.createImage("/pacman_medium.png");
						images[15] = Image.createImage("/mspacman_medium.png");
					}
					catch (Exception e) 
					{
					}
					
					// State 10 only passes keys on while soft labels are set. This "Menu" label is
					// what lets the first key reach handleKey.
					canvas.setSoftLabels("Menu", null);
 
					 //fall through to title
					counters[3] = 10; //title, press the menu key to start
				// Reached by fall-through from 9 in the same tick. 9 has already set the state to
				// 10, so the load happens once.
				case 10: // timing for strobing texts

					//check for start button strobe
					if(menu == null && textBox == null)
					{
						// The timers only advance while the bare title shows. showMenu(-1) zeroes
						// counters[11] and clears blinkOn, so the message stays hidden for 3000
						// units each time the title comes back.
						counters[2] += SystemData.frameTime;
						
						//strobe the press the start key message
						counters[11] += SystemData.frameTime;
						
						// counters[2] keeps counting during the first 3000, so the first toggle
						// happens right away. After that it toggles every 500. At 50 per tick that
						// is the 60th tick, then every 10 ticks.
						if(counters[11] >= 3000)
						{           
							if(counters[2] >= 500)
							{
								blinkOn = !blinkOn;
								counters[2] = 0;
							}
						}
					}
					
					//wait for a menu button to start the game            
					if(canvas.hasSoftLabels())
					{
						handleKey(SystemData.pressedKeys);
					}
					return;

				case 16: //strobing signs to buy the game
					// Set before the loads, so a failed load still moves on to 17 and is not
					// retried.
					counters[3] = 17;
					try 
					{
						//load art
						images[7] = Image.createImage("/pac_right_anim.png");
						images[8] = Image.createImage("/pac_left_anim.png");
						images[9] = Image.createImage("/ms_right_anim.png");
						images[10] = Image.createImage("/ms_left_anim.png");
						images[11] = Image.createImage("/blinkyleft_anim.png");
						images[12] = Image.createImage("/pinkyright_anim.png");
						images[13] = Image.createImage("/blueghost_anim.png");
					}
					catch (Exception e) 
					{
					}

					//fall through to signs
				case 17: //signs
					handleKey(SystemData.pressedKeys);
					return;

				default:
					return;
			}
		}
		catch (Exception e) 
		{
		}
    }

	/**
	 * Draws according to counters[3] on either screen layout: 220x166 when SystemData.wideScreen
	 * is set, otherwise 176x210.
	 */
	public void render(Graphics graphics)
	{
		try {
			int yPos = 0;
			int bounceY = 0;
			
			//clear the background
			graphics.setClip(0, 0, SystemData.wideScreen ? 220 : 176, SystemData.wideScreen ? 166 : 210);
			// The clip was just reset to the full screen because each sprite draw below leaves it
			// narrowed to one frame. Without the reset the clear would cover only the last sprite.
			graphics.setColor(0);
			graphics.fillRect(0, 0, SystemData.wideScreen ? 220 : 176, SystemData.wideScreen ? 166 : 210); //clear to black

			//determine what to draw
			switch(counters[3])
			{
				case 5: //cutscene
					try 
					{               
						//draw logo graphics
						graphics.setColor(0x00ffffff);
						// White band behind the logo. It starts 2 px below the vertical centre and
						// is 19 px tall.
						graphics.fillRect(0, ((SystemData.wideScreen ? 166 : 210) >> 1) + 2, SystemData.wideScreen ? 220 : 176, 19);
						graphics.drawImage(images[1], (SystemData.wideScreen ? 220 : 176) >> 1, (SystemData.wideScreen ? 166 : 210) >> 1, Graphics.VCENTER | Graphics.HCENTER);

						//calc the common y pos
						int y = (((SystemData.wideScreen ? 166 : 210) >> 1) - ((SystemData.wideScreen ? 166 : 210) >> 2));
	
						//determine the start and end 
						int startX = (SystemData.wideScreen ? 220 : 176) >> 1;
						// splash_anim frames are treated as squares whose side is the sheet
						// height, counters[4]. Offsets of counters[4] therefore move by exactly
						// one frame.
						int startXafter = (startX + counters[4]) + (counters[4] >> 1);
						int endX = startX - counters[4];
						int scrollDiff = counters[4] >> 2;
	
						//draw the big pacman in the center of the screen
						graphics.setClip(0, y - (counters[4]), -20 + ((SystemData.wideScreen ? 220 : 176) >> 1) , images[0].getHeight());
						// The clip stops 20 px left of centre, so the big figure never covers the
						// logo. Each counters[9] step slides it a quarter frame.
						graphics.drawImage(images[0], (-20 + startX - (counters[4] >> 1)) + (scrollDiff * counters[9]), y, Graphics.BOTTOM | Graphics.RIGHT); //0 = big pac
	
						//draw the 2 ghosts chasing 
						bounceY = 0;
	
						//draw 1st ghost
						int ghost1PosX = (startX - (2 * counters[4])) - (counters[4] * counters[7]); //stay with 2 sprites ahead
						// Each chaser is clipped to a one-frame square. Shifting the sheet left by
						// counters[4] times the phase shows a different frame through that window.
						graphics.setClip(-20 + startX - (counters[4] >> 1), y - counters[4], counters[4], counters[4]);
						graphics.drawImage(images[0], -20 + ghost1PosX - (counters[4] >> 1), y + bounceY, Graphics.BOTTOM | Graphics.LEFT); //0 = big pac
	
						bounceY = 0;
						//draw 2nd ghost
						int ghost2PosX = (startXafter - (0 * counters[4])) - (counters[4] * counters[8]);
						graphics.setClip(-20 + startXafter - (counters[4] >> 1), y - counters[4], counters[4], counters[4]);
						graphics.drawImage(images[0], -20 + ghost2PosX - (counters[4] >> 1), y + bounceY, Graphics.BOTTOM | Graphics.LEFT); //0 = big pac
					}
					catch (Exception e) 
					{
					}
					return;

				case 6: //sound question
					if(textBox != null && !busy)
					{
						textBox.paint(graphics);
					}
					return;

				case 8: //title, choose game, wait to select
					if(menu != null && !busy)
					{
						menu.paint(graphics);
						
						int x1 = (SystemData.wideScreen ? 220 : 176) >> 1;
						int y1 = (SystemData.wideScreen ? 166 : 210) - images[5].getHeight() - images[6].getHeight() - 2;
						
						graphics.drawImage(images[6], x1, y1, Graphics.HCENTER | Graphics.TOP); //namco logo
						
						frame += 1;
						// Cycles 0..2, one step per paint, across the three 9 px cells of
						// pac_right and the three 11 px cells of ms_left.
						frame %= 3;
						//left character pos
						int ghost1PosX = ((SystemData.wideScreen ? 220 : 176) >> 1) - 18;
						//right character pos
						int pac1PosX = ((SystemData.wideScreen ? 220 : 176) >> 1) + 9;
						//char height
						int y5 = menu.getOriginY() >> 1;
						
						//draw animated chars around the message 
						int y7 = y5;
						// 7 = pac right, 10 = ms left
						if(images[7] != null && images[10] != null)
						{
							if(menu.getSelectedRow() == 0)
							{
								graphics.setClip(ghost1PosX, y5, 9, 9);
								// The character beside the selected row animates. The other stays
								// on cell 1, an offset of one frame width.
								graphics.drawImage(images[7], ghost1PosX - (frame * 9), y5, Graphics.TOP | Graphics.LEFT); //pac right
								
								graphics.setClip(pac1PosX - 1, y7 - 1, 11, 11);
								graphics.drawImage(images[10], (pac1PosX - 11) - 1, y7 - 1, Graphics.TOP | Graphics.LEFT); //ms left
							} else
							{
								graphics.setClip(ghost1PosX, y5, 9, 9);
								graphics.drawImage(images[7], ghost1PosX - 9, y5, Graphics.TOP | Graphics.LEFT); //pac right
								
								graphics.setClip(pac1PosX - 1, y7 - 1, 11, 11);
								graphics.drawImage(images[10], (pac1PosX - (frame * 11)) - 1, y7 - 1, Graphics.TOP | Graphics.LEFT); //ms left
							}
						}
							
						if(!"font_5x8".equals("font_5x8s"))
						{
							//draw the select icon
							GameFont.drawIcon(29, graphics, ((SystemData.wideScreen ? 220 : 176) - 8) >> 1, y7 - 8);
							return;
						} 
					}
					return;

				case 10: //title, press the menu key to start                      
					try 
					{  
						//help text page
						if(currentMenu == 26 && menu != null && !busy)
						{
							// Opening the help page drops any queued text box and pending index
							// before only the page is painted.
							if(pendingTextBox != null || pendingIndex != 0)
							{
								pendingIndex = 0;
								pendingTextBox = null;
							}
							
							menu.paint(graphics);
							return;
						}

						//calc the image y pos
						int gap;
						if(SystemData.gameVariant == 0)
						{
							gap = ((SystemData.wideScreen ? 166 : 210)- images[4].getHeight() - images[6].getHeight() - 2 - images[2].getHeight() - images[14].getHeight()) / 3;
						} else
						{
							gap = ((SystemData.wideScreen ? 166 : 210)- images[5].getHeight() - images[6].getHeight() - 2 - images[3].getHeight() - images[15].getHeight()) / 3;
						}
						// A zero or negative gap means the art is taller than the screen. The
						// title is then pinned 3 px from the top.
						int topY = gap > 0 ? gap : 3;
													
						//draw the game menu select pic below the title image
						if(SystemData.gameVariant == 0)
						{
							int pictureY = topY + images[2].getHeight() + gap;
							graphics.drawImage(images[14], (SystemData.wideScreen ? 220 : 176) >> 1, pictureY, Graphics.HCENTER | Graphics.TOP);
						}
						else
						{
							int pictureY = topY + images[3].getHeight() + gap;
							graphics.drawImage(images[15], (SystemData.wideScreen ? 220 : 176) >> 1, pictureY, Graphics.HCENTER | Graphics.TOP);
						}
						
						//draw the game name
						graphics.drawImage(images[2 + SystemData.gameVariant], ((SystemData.wideScreen ? 220 : 176) - images[2 + SystemData.gameVariant].getWidth()) / 2, topY + 0, Graphics.TOP | Graphics.LEFT); //2 = title
						
						//draw the copyright msg
						int copyrightY = (SystemData.wideScreen ? 166 : 210) - images[4 + SystemData.gameVariant].getHeight() - 1;
						graphics.drawImage(images[4 + SystemData.gameVariant], ((SystemData.wideScreen ? 220 : 176) - images[4 + SystemData.gameVariant].getWidth()) / 2, copyrightY, Graphics.TOP | Graphics.LEFT); //4 = copyright
						
						//draw the namco logo
						int textY = copyrightY - (images[6].getHeight() + 1); //text pos (above namco logo)
						graphics.drawImage(images[6], ((SystemData.wideScreen ? 220 : 176) - images[6].getWidth()) / 2, textY, Graphics.TOP | Graphics.LEFT); //6 = namco
						
						if(textBox != null && !busy)
						{
							textBox.paint(graphics);
						} 
						else
						{
							if(blinkOn && menu == null)
							{
								// Uses one line if the message fits the screen width, otherwise
								// two lines. A black bar is filled first so the text stays
								// readable over the art.
								if(GameFont.stringWidth(0, "PRESS MENU KEY TO START") < (SystemData.wideScreen ? 220 : 176))
								{
									textY = textY - GameFont.getLineHeight(0) - 5;
									graphics.setColor(0);
									graphics.fillRect(0, textY - 2, (SystemData.wideScreen ? 220 : 176), GameFont.getLineHeight(0) + 4);
									GameFont.drawString(0, "PRESS MENU KEY TO START", graphics, (SystemData.wideScreen ? 220 : 176) / 2, textY, Graphics.HCENTER | Graphics.TOP);
								} else
								{
									textY = textY - (2 * GameFont.getLineHeight(0)) - 5;
									graphics.setColor(0);
									graphics.fillRect(0, textY - GameFont.getLineHeight(0) - 2, (SystemData.wideScreen ? 220 : 176), (3*GameFont.getLineHeight(0)) + 4);
									GameFont.drawString(0, "PRESS MENU KEY", graphics, (SystemData.wideScreen ? 220 : 176) / 2, textY - GameFont.getLineHeight(0), Graphics.HCENTER | Graphics.TOP);
									GameFont.drawString(0, "TO START", graphics, (SystemData.wideScreen ? 220 : 176) / 2, textY + GameFont.getLineHeight(0), Graphics.HCENTER | Graphics.TOP);
								}
							}
						}
						
						if(menu != null && !busy)
						{
							menu.paint(graphics);
						}                                           
					}
					catch (Exception e) 
					{
					}
					return;

				case 17: //strobing signs
					if(menu != null && !busy)
					{
						menu.paint(graphics);
						
						//frame timing
						frame += 1;
						// Wraps at 6 so frame%3 (three-cell sprites) and frame%2 (two-cell
						// sprites) both cycle without a jump.
						if(frame == 6)
						{
							frame = 0;
						}
						
						//move the character pos
						if(menu.getSelectedRow() == 2)
						{
							//make the chars go right to left
							scrollX -= (SystemData.wideScreen ? 220 : 176) / 50;
							// Sprites run 36 px past either edge before wrapping, so they are
							// fully off screen. Each pass moves width/50 per paint, 3 px on 176 or
							// 4 px on 220. Each wrap flips scrollReversed, which swaps the rows in
							// use.
							if(scrollX < -36)
							{
								scrollX = ((SystemData.wideScreen ? 220 : 176) + 36);
								scrollReversed = !scrollReversed;
							}
						} else
						{
							//make the chars go left to right
							scrollX += (SystemData.wideScreen ? 220 : 176) / 50;
							if(scrollX > ((SystemData.wideScreen ? 220 : 176) + 36))
							{
								scrollX = -36;
								scrollReversed = !scrollReversed;
							}
						}
						
						//top leader
						int x1 = scrollX + -18;
						
						//bottom leader
						int x2 = (SystemData.wideScreen ? 220 : 176) - scrollX + 20;
						
						//top follower
						int x3 = scrollX + 18;
						
						//bottom follower
						int x4 = (SystemData.wideScreen ? 220 : 176) - scrollX + -18;
						
						//sign y pos
						int y3,y4;
						// One row sits at half the menu's origin Y and the other mirrors it from
						// the bottom edge.
						if(scrollReversed)
						{
							y3 = menu.getOriginY() >> 1;
							y4 = (SystemData.wideScreen ? 166 : 210) - y3;
						} else
						{
							y4 = menu.getOriginY() >> 1;
							y3 = (SystemData.wideScreen ? 166 : 210) - y4;
						}
						
						// The third row reverses the direction and uses the left- and right-facing
						// sheets. The other rows use the forward sheets and the blue ghost.
						if(menu.getSelectedRow() == 2)
						{
							graphics.setClip(x1, y3, 9, 9);
							graphics.drawImage(images[8], x1 - (9 * (frame % 3)), y3, Graphics.TOP | Graphics.LEFT); //pac_left
							
							graphics.setClip(x3, y3, 9, 9);
							graphics.drawImage(images[11], x3 - (9 * (frame % 2)), y3, Graphics.TOP | Graphics.LEFT); //blinky_left
							
							graphics.setClip(x2 - 1, y4 - 1, 11, 11);
							graphics.drawImage(images[9], x2 - 1 - (11 * (frame % 3)), y4 - 1, Graphics.TOP | Graphics.LEFT); //ms_right
								
							graphics.setClip(x4, y4, 9, 9);
							graphics.drawImage(images[12], x4 - (9 * (frame % 2)), y4, Graphics.TOP | Graphics.LEFT); //pinky_right
							return;
						}

						graphics.setClip(x1, y3, 9, 9);
						graphics.drawImage(images[7], x1 - (9*(frame % 3)), y3, Graphics.TOP | Graphics.LEFT); //pac_right
						
						graphics.setClip(x3, y3, 9, 9);
						graphics.drawImage(images[13], x3 - (9 * (frame % 2)), y3, Graphics.TOP | Graphics.LEFT); //blueghost
						
						graphics.setClip(x2 - 1, y4 - 1, 11, 11);
						graphics.drawImage(images[10], x2 - 1 - (11 * (frame % 3)), y4 - 1, Graphics.TOP | Graphics.LEFT); //ms_left
							
						graphics.setClip(x4, y4, 9, 9);
						graphics.drawImage(images[13], x4 - (9 * (frame % 2)), y4, Graphics.TOP | Graphics.LEFT); //blueghost
					}
					return;

				default:
					return;
			}
		}
		catch (Exception e)
		{
		}
	}

    /**
     * Synchronized with showMenu. Generic menu navigation runs first and the per-menu switch
     * second. Menu 34 therefore leaves bits 1 and 2 to the first block.
     */
    public synchronized void handleKey(int keyCode)
    {
        try 
        {
            //update menu
            
            if(counters[3] == 10) //title, press the menu key to start
            {
                //check for pressing the sound toggle key
                if(keyCode == 262144)
                {
                    // These two keys work on the title whether or not a menu is open. The Options
                    // rows are re-synced so the shown choice follows the new state.
                    toggleOption(0);
                    
                    //update selection if needed
                    if(currentMenu == 23){ //"OPTIONS" so update selection
                        menu.setChoice(0, SystemData.soundEnabled ? 0 : 1);
                    }
                }
                else
                //check for pressing the vibration toggle key
                if(keyCode == 524288)
                {
                    toggleOption(1);
                    
                    //update selection if needed
                    if(currentMenu == 23) // 23 = "OPTIONS" so update selection
                    {
                        menu.setChoice(1, SystemData.vibrationEnabled ? 0 : 1);
                    }
                }
            }
            
            if(menu != null) //current menu item
            {
                // While SystemData.heldKeys stays 2 on an option-mode menu, every fourth call moves
                // the selection again: keyRepeatCount counts the calls since the last move.
                if(keyCode == 2 || (SystemData.heldKeys == 2 && menu.isOptionMode() && keyRepeatCount++ >= 3))
                {
                    keyRepeatCount = 0; //reset delay counter
                    menu.moveSelection(1);
                    
                    //update selection if needed
                    if(currentMenu == 34) //34 = choose game menu
                    {
                        // On the choose-game menu every move also calls setGameVariant, so the
                        // highlighted row and the current game change together.
                        SystemData.setGameVariant(SystemData.gameVariant + 1); //change current game
                    }
                }
                else
                if(keyCode == 1 || (SystemData.heldKeys == 1 && menu.isOptionMode() && keyRepeatCount++ >= 3))
                {
                    keyRepeatCount = 0; //reset delay counter
                    menu.moveSelection(-1);
                    
                    //update selection if needed
                    if(currentMenu == 34) //34 = choose game menu
                    {
                        SystemData.setGameVariant(SystemData.gameVariant + 1); //change current game
                    }
                }
                else
                if(keyCode == 4)
                {
                    // Left and right on Options both cycle the shown choice and apply it with
                    // toggleOption.
                    menu.cycleChoice(-1);

                    //update selection if needed
                    if(currentMenu == 23){ //"Options"
                        toggleOption(menu.getSelectedRow());
                    }
                }
                else
                if(keyCode == 8)
                {
                    menu.cycleChoice(1);

                    //update selection if needed
                    if(currentMenu == 23){ //"Options"
                        toggleOption(menu.getSelectedRow());
                    }
                }
            }

            switch(currentMenu){
                    
                case -1: //no menu
                    if(counters[3] == 10) //title, press the menu key to start
                    {
                        // 0x100000 and 0x20 act as select throughout, and 0x40 as back.
                        if((keyCode & 0x100000) != 0 || (keyCode & 0x20) != 0)
                        {
                            showMenu(21, false); //21 "Main" menu
                        }
                    }
                    break;

                case 21: //"Main" menu
                    if((keyCode & 0x100000) != 0 || (keyCode & 0x20) != 0)
                    {
                        // Rows are matched in the order of mainItems in showMenu(21): buy, new
                        // game, options, help, play other, more games. Anything else is quit, so
                        // the two orders must stay in step.
                        int n = 0;

                        //main menu
                        if(menu.getSelectedRow() == n++)
                        {
                            //buy game
                            combineDemo.openDownloadPage(SystemData.gameVariant);
                        }
                        else
                        if(menu.getSelectedRow() == n++)
                        {
                            //new game
                            showMenu(22, false); //22 "New Game"
                        }
                        else
                        if(menu.getSelectedRow() == n++)
                        {
                            //options
                            showMenu(23, false); //23 "Options"
                        }
                        else
                        if(menu.getSelectedRow() == n++)
                        {
                            //help
                            showMenu(25, false); //25 "Help"
                        } 
                        else
                        if(menu.getSelectedRow() == n++)
                        {
                            //play other game
                            SystemData.setGameVariant(SystemData.gameVariant + 1);
                            
                            //go back to the title screen
                            showMenu(-1, false);
                            // showMenu(-1) clears the soft labels. "Menu" must be set after it, or
                            // state 10 stops passing keys and the title cannot be left.
                            canvas.setSoftLabels("Menu", null);
                        } 
                        else
                        if(menu.getSelectedRow() == n++)
                        {
                            //more games                        
                            combineDemo.openMoreGames();
                        } 
                        else
                        {
                            //exit
                            counters[3] = 16;
                            showMenu(28, false); //28 "Please Choose"
                        } 
                    } else
                    if((keyCode & 0x40) != 0)
                    {
                        showMenu(-1, false);
                        canvas.setSoftLabels("Menu", null);
                    }
                    break;
                
                case 22: //"New Game"
                    if((keyCode & 0x100000) != 0 || (keyCode & 0x20) != 0)
                    {
                        if(menu.getSelectedRow() == 0) //if start
                        {
                            canvas.setSoftLabels(null, null);    //clear soft keys
                            
                            // The selected game flips to the GameSettings argument: gameVariant 0
                            // gives 1, otherwise 0.
                            SystemData.gameSettings = new GameSettings(SystemData.gameVariant == 0 ? 1 : 0);
                            // The choice index maps inversely. EASY (0) stores 2, NORMAL (1)
                            // stores 1 and ORIGINAL (2) stores 0. showMenu(22) undoes this with 2
                            // - flagBits.
                            SystemData.flagBits = (byte) (2 - menu.getChoice(1));
                            
                            //save settings
                            SystemData.dataStorage.save();
                            
                            canvas.setNextScreen(1, 0);    //set game screen

                        }
                        else //set mode
                        {
                            //change the mode
                            menu.cycleChoice(1);
                        }
                    } else
                    if((keyCode & 0x40) != 0)
                    {
                        // Leaving with back also keeps and saves the chosen mode.
                        SystemData.flagBits = (byte) (2 - menu.getChoice(1));
                        
                        //save settings
                        SystemData.dataStorage.save();
                        
                        //main menu
                        showMenu(21, true);
                    }
                    break;

                case 23: //"Options"
                    if((keyCode & 0x100000) != 0 || (keyCode & 0x20) != 0)
                    {
                        //toggle option selection
                        menu.cycleChoice(1);
                        toggleOption(menu.getSelectedRow());
                    } else
                    if((keyCode & 0x40) != 0)
                    {
                        //back to the main menu
                        showMenu(21, true); //"Main menu"
                    }
                    break;
                    
                case 25: //"Help" menu
                    if((keyCode & 0x100000) != 0 || (keyCode & 0x20) != 0)
                    {
                        //help menu choice
                        showMenu(26, false); //26 "Help text"
                    } else
                    if((keyCode & 0x40) != 0)
                    {
                        //back to the main menu
                        showMenu(21, true); //"Main menu"
                        // After help text, lastSelection holds the row on the text page, not the
                        // main menu row. HELP (row 3) is therefore chosen explicitly.
                        menu.selectItem(3);
                    }
                    break;
                    
                case 26: //"Help text"
                    if((keyCode & 0x40) != 0)
                    {
                        //back to the help menu
                        showMenu(25, true); //"Help menu"
                    }
                    break;

                case 28: //"Please choose"
                    if((keyCode & 0x20) != 0 || (keyCode & 0x100000) != 0)
                    {
                        if(menu.getSelectedRow() == 0)
                        {
                            combineDemo.openDownloadPage(0);
                        }
                        else
                        if(menu.getSelectedRow() == 1)
                        {
                            combineDemo.openDownloadPage(1);
                        }
                        else //exit
                        {
                            canvas.running = true;
                            combineDemo.notifyDestroyed();
                            combineDemo.destroyApp(false); //exit
                            
                        }
                    } else
                    if((keyCode & 0x40) != 0)
                    {
                        // Returns to the choose-game load. That state reloads the images it needs,
                        // so all sign sheets are freed here.
                        counters[3] = 7;
                        showMenu(34, false); //34 = choose game
                        
                        //clear unused images
                        images[7] = null;
                        images[8] = null;
                        images[9] = null;
                        images[10] = null;
                        images[11] = null;
                        images[12] = null;
                        images[13] = null;
                        System.gc();
                    }
                    break;
                    
                case 29: //"start the game with sound?"
                    // Only 0x20 means yes here; 0x100000 is not taken. A level of -1 sends the
                    // player through the choose-game menu, otherwise straight to the title.
                    if((keyCode & 0x20) != 0)
                    {
                        //set sound on
                        SystemData.soundEngine.setSoundEnabled(true);
                        
                        if(SystemData.level == -1) //if first time
                        {
                            showMenu(34, false); //34 = choose game
                            counters[3] = 7; //7 = load choose game menu
                        } else
                        {
                            showMenu(-1, false);
                            counters[3] = 9; //9 = title, press the menu key to start

                        }
                        
                    } else
                    if((keyCode & 0x40) != 0)
                    {
                        //set sound off
                        SystemData.soundEngine.setSoundEnabled(false);
                        
                        if(SystemData.level == -1) //if first time
                        {
                            showMenu(34, false); //34 = choose game
                            counters[3] = 7; //7 = load choose game menu
                        } else
                        {
                            showMenu(-1, false);
                            counters[3] = 9; //9 = title, press the menu key to start
                        }
                    }
                    break;

                case 34: //choose game
                    if((keyCode & 1) != 0 || (keyCode & 2) != 0)
                    {
                        //handled above
                    } else
                    if((keyCode & 0x20) != 0 || (keyCode & 0x100000) != 0)
                    {
                        //go back to the title screen
                        showMenu(-1, false);
                        // Images 5 and 6 are dropped even though state 9 reloads them. The
                        // collection runs before the title art loads.
                        counters[3] = 9; //9 = title, press the menu key to start
                        
                        //clear unused images
                        images[6] = null;
                        images[7] = null;
                        images[10] = null;
                        images[5] = null;
                        System.gc();
                    } else
                    if((keyCode & 0x40) != 0)
                    {
                        // Back leads to the buy menu. State 16 then loads the sign sheets.
                        showMenu(28, false); //28 = buy menu
                        counters[3] = 16; //16 = signs
                        
                        //clear unused images
                        images[6] = null;
                        images[7] = null;
                        images[10] = null;
                        images[5] = null;
                        System.gc();
                    }
                    break;

                default:
                    break;
            }
        }
        catch (Exception e)
        {
        }
    }

    public void hide(){}
    
    public void show()
    {
    }
    
	/**
	 * Builds the menu or prompt for menuID and replaces menu and textBox. menuID -1 clears both.
	 */
	public synchronized void showMenu(int menuID, boolean keepSelectedItem){
	    // render() skips painting menu and textBox while this is true, so a half-built replacement
	    // is never drawn. It is cleared even after a caught exception.
	    busy = true;
	    try
        {
            // keepSelectedItem restores the row saved when the previous menu was left, one step
            // back. Main row 2 goes to Options and back to main row 2.
            int choice = lastSelection;

            //get the item previously highlighted
            if(menu != null)
            {
                lastSelection = menu.getSelectedRow();
            }
            
            currentMenu = menuID;
            
            switch(menuID){
                
                case -1: //no menu
                    menu = null;
                    textBox = null;
                    canvas.setSoftLabels(null, null);
                    counters[11] = 0;
                    blinkOn = false;
                    break;

                case 21: //"Main menu"
                    String[] mainItems = {"", "NEW GAME", "OPTIONS", "HELP", "", "MORE NAMCO GAMES", "QUIT"};
                    int[] mainItemY;
                    
                    if(SystemData.gameVariant == 0)
                    {
                        mainItems[0] = "BUY PAC-MAN";
                        mainItems[4] = "PLAY Ms. PAC-MAN";
                        mainItemY = new int[]{0x1e, 0x00, 0x02, 0x03, 0x0b, 0x04, 0x11}; 
                    }
                    else
                    {
                        mainItems[0] = "BUY Ms. PAC-MAN";
                        mainItems[4] = "PLAY PAC-MAN";
                        mainItemY = new int[]{0x1d, 0x08, 0x02, 0x05, 0x0a, 0x04, 0x1f}; 
                    }
                    
                    menu = new MenuOverlay("MAIN MENU", mainItems, mainItemY, 20);
                    textBox = null;
                    canvas.setSoftLabels("Select", "Back");
                    break;
                    
                case 22: //"New game" menu
                    // Loads stored settings first, so flagBits below reflects what was saved.
                    SystemData.dataStorage.load();    //load the settings
                    
                    String[] newItems = {"START", "MODE <ORIGINAL>"};
                    int[] newItemY = new int[]{-1, 15};
                    String[] newChoices = {"MODE     <EASY>", "MODE   <NORMAL>", "MODE <ORIGINAL>"};
                    
                    if(SystemData.gameVariant == 0)
                    {
                        newItemY[0] = 0x0a;
                    } else
                    {
                        newItemY[0] = 0x0b;
                    } 
                    
                    menu = new MenuOverlay("NEW GAME", newItems, newItemY, 20);
                    // Inverse of the flagBits mapping in handleKey. A stored 0 shows ORIGINAL
                    // (choice 2).
                    menu.addChoices(1, newChoices, 2 - SystemData.flagBits);

                    textBox = null;
                    break;
                    
                case 23: //"Options"
                    String[] optionsItems = {"SOUND  [* / A]    <OFF>", "VIBRATION [# / L] <OFF>"};
                    int[] optionsItemY;
                    
                    if(SystemData.gameVariant == 0)
                    {
                        optionsItemY = new int[]{0x02, 0x0c};
                    }
                    else
                    {
                        optionsItemY = new int[]{0x02, 0x20}; 
                    }
                    String[] soundChoices = {"SOUND  [* / A]     <ON>", "SOUND  [* / A]    <OFF>"};
                    String[] vibrationChoices = {"VIBRATION [# / L]  <ON>", "VIBRATION [# / L] <OFF>"};
                    
                    menu = new MenuOverlay("OPTIONS", optionsItems, optionsItemY, 20);
                    menu.addChoices(0, soundChoices, 0); //sound choices
                    menu.addChoices(1, vibrationChoices, 0); //vibration choices
                    textBox = null;

                    //set current choice
                    if(!SystemData.soundEnabled)
                    {
                        // Choice 0 is ON and 1 is OFF, matching the order of soundChoices and
                        // vibrationChoices.
                        menu.setChoice(0, 1);
                    }
                    if(!SystemData.vibrationEnabled)
                    {
                        menu.setChoice(1, 1);
                    }
                    break;
                    
                case 25: //"Help"
                    String[] helpItems = {"INTRO", "GOAL", "RULES", "CONTROLS", "HINTS & TIPS", "ABOUT"};
                    int[] helpItemY;
                    
                    if(SystemData.gameVariant == 0)
                    {
                        helpItemY = new int[]{0x08, 0x01, 0x03, 0x04, 0x06, 0x07};
                    }
                    else
                    {
                        helpItemY = new int[]{0x0, 0x01, 0x05, 0x1c, 0x17, 0x07}; 
                    }
                    
                    menu = new MenuOverlay("HELP", helpItems, helpItemY, 20);
                    textBox = null;
                    
                    canvas.setSoftLabels("Select", "Back");
                    break;
                    
                case 26: //"Help text" (multiple pages)
                    // Must be read before menu is replaced, since it takes the row chosen on the
                    // help menu.
                    helpItem = menu.getSelectedRow();
                    
                    String[] helpItemOptions = {"INTRO", "GOAL", "RULES", "CONTROLS", "HINTS & TIPS", "ABOUT"};
                    String[] choices = SystemData.helpText[SystemData.gameVariant][helpItem];
                    
                    //add version, if "about" page
                    try 
                    {
                        //get the version msg from the jad 
                        if(helpItemOptions[helpItem].equals("ABOUT"))
                        {
                            // Reads the application property, which may be absent. On null the
                            // ABOUT text is left as it is.
                            String versionMsg = combineDemo.getAppProperty("Internal-Version");
                            if(versionMsg != null)
                            {
                                // Writes into the SystemData.helpText array itself, so the last
                                // ABOUT entry is replaced for every later use.
                                choices[choices.length-1] = "<BR><BR>" + versionMsg;
                            }
                        }
                    }
                    catch (Exception ex) 
                    {
                    }
                        
                    // Wraps to the screen width less 6 px. relayout() repeats this when the width
                    // changes.
                    Object[] multiText = GameFont.wrapText(-3, choices, (SystemData.wideScreen ? 220 : 176) - 6);
                    
                    menu = new MenuOverlay("HELP_TEXT", null, null, 20);
                    menu.openOptions(helpItemOptions[helpItem], multiText);
                    textBox = null;
                        
                    canvas.setSoftLabels(null, "Back");
                    break;

                case 28: //"Please Choose" BUY GAME menu
                    String[] pleaseItems = {"BUY PAC-MAN", "BUY MS. PAC-MAN", "EXIT"};
                    int[] pleaseItemY = new int[]{0xa, 0x0b, 0x10};
                    
                    menu = new MenuOverlay("PLEASE CHOOSE", pleaseItems, pleaseItemY, 20);
                    textBox = null;
                    canvas.setSoftLabels("Select", "Back");
                    break;

                case 29: //"start the game with sound?"
                    textBox = new TextBox("START THE GAME WITH SOUND?");
                    menu = null;
                    canvas.setSoftLabels("Yes", "No");
                    break;

                case 34: //"Choose game"
                    String[] chooseItems = {"PLAY PAC-MAN", "PLAY Ms. PAC-MAN"};
                    int[] chooseItemY = new int[]{0x0a, 0x0b};

                    menu = new MenuOverlay("CHOOSE GAME", chooseItems, chooseItemY, 20);
                    
                    canvas.setSoftLabels("Select", "Exit");
                    break;

                default:
                    break;
            }
            
            //maintain choice
            if(keepSelectedItem && menu != null)
            {
                //keeps the same selection
                menu.selectItem(choice);
            }
        }
        catch (Exception e) 
        {
        }
        busy = false;
	}

    /**
     * Row 0 is sound and row 1 is vibration. Each passes the negation of its SystemData flag to
     * the sound engine: sound reads SystemData.soundEnabled and vibration reads SystemData.vibrationEnabled.
     */
    private void toggleOption(int id)
    {
        try
        {
            if(id == 0)
            {
                SystemData.soundEngine.setSoundEnabled(!SystemData.soundEnabled);
            } 
            else
            {
                SystemData.soundEngine.setVibrationEnabled(!SystemData.vibrationEnabled);
            }
        }
        catch (Exception e) 
        {
        }
    }

    /**
     * Rebuilds width-dependent text after a layout change. Only the help page and the text box are
     * rewrapped.
     */
    public void relayout()
    {
	    //help text page
        if(currentMenu == 26)
        {						
            String[] helpItemOptions = {"INTRO", "GOAL", "RULES", "CONTROLS", "HINTS & TIPS", "ABOUT"};
            String[] choices = SystemData.helpText[SystemData.gameVariant][helpItem];
            
            //add version, if "about" page
            try 
            {
                //get the version msg from the jad 
                if(helpItemOptions[helpItem].equals("ABOUT"))
                {
                    String versionMsg = combineDemo.getAppProperty("Internal-Version");
                    if(versionMsg != null)
                    {
                        choices[choices.length-1] = "<BR><BR>" + versionMsg;
                    } 
                }
            } catch (Exception ex)
            {
            }

            Object[] multiText = GameFont.wrapText(-3, choices, (SystemData.wideScreen ? 220 : 176) - 6);
            
            menu = new MenuOverlay("HELP_TEXT", null, null, 20);
            menu.openOptions(helpItemOptions[helpItem], multiText);
        }
        
        //recalc the text msg
        if(textBox != null)
        {
            textBox.wrapAndCenter();
        }
    }
}
