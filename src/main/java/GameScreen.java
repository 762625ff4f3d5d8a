/*
 * Runs one timed play session. A state machine in update advances on settings.state, a task list
 * delays state changes and redraws, and render drains a queue of byte draw codes so it repaints
 * only what changed. update is called once per frame: it runs due tasks, runs the handler for the
 * current state, and passes pressed keys to keyPressed, which drives the pause, options, help and
 * confirm overlays that showScreen builds. A 30-second countdown in settings.timeLeft ends the
 * session with a time-up, game-over or clear-time dialog, and while that dialog is up a small
 * chase animation runs across the screen. Level loading runs on a separate thread through run and
 * reports its progress to the canvas.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements BasicScreen, Runnable {
   private GameCanvas canvas;
   private CombineDemo demo;

   // GUI components
   private MenuOverlay menu;
   private TextBox infoBox;
   private TextBox dialog;
   private TextBox scoreBox;
   /**
    * Counts the frames a direction key has been held on an option-mode menu since the last move;
    * keyPressed moves again once it reaches 3 and then resets it to 0.
    */
   private int keyRepeat;
   /**
    * Row of the menu that was open when showScreen last replaced it; a later showScreen with
    * restoreSelection selects that row again.
    */
   private int savedMenuIndex;

   // Screen management
   private int screenState = -1;
   private int textScroll = 0;
   /**
    * Dialog screen that update opens through showScreen once settings.state reaches 38; the
    * time-up path sets it to 35 and the game-over paths set it to 37.
    */
   private int nextState;
   /**
    * True only while showScreen swaps menu and dialog, so render does not paint them in the
    * meantime.
    */
   private boolean rebuilding = false;
   private boolean countdownPaused = false;
   public GameSettings settings;
   private Maze maze;

   public int[] keyCodesSetA = {36, 37};
   public int[] keyCodesSetB = {42, 43};

   // Palette values
   private int[] palette = {16693399, 4373949, 15181122, 2171334, 15189702, 0};

   // Draw events that repaint the playfield
   private final byte[] eventCodes = {0, 2, 3, 4, 5, 10, 23, 24, 19, 28};

   // State flags
   public boolean clearScreen = false;
   /**
    * Help topic row last opened, kept so relayout can rebuild the same page.
    */
   private int helpIndex = 0;
   /**
    * Set by loadLevel while it reports load progress to the canvas; it is static, so every
    * instance shares it.
    */
   public static boolean reportingProgress = false;
   /**
    * tickerX is the left edge of the ticker's player sprite and tickerY that of the lead ghost;
    * the other three ghosts follow 12 px apart to its left.
    */
   private int tickerX = 0;
   private int tickerY = 0;
   /**
    * Animation counter from 0 to 9; render takes it mod 2 for the ghost frame and mod 3 for the
    * player frame.
    */
   private int tickerFrame = 0;
   /**
    * True while the ticker moves left.
    */
   private boolean tickerReversed = false;
   private boolean pendingFlag = false;

   /**
    * Builds the maze and sprites, starts a new game unless mode is 15, and then queues a full
    * first paint. Progress goes to the canvas as 0 at the start and 100 at the end. Any exception
    * is swallowed, which can leave the screen partly built.
    */
   public GameScreen(GameCanvas canvas, int mode) {
      try {
         this.canvas = canvas;
         this.demo = SystemData.combineDemo;
         this.canvas.onEvent(0);
         this.settings = SystemData.gameSettings;
         this.maze = new Maze(this, 20);
         // Sprites are loaded once and kept in the shared settings, so a later screen reuses them.
         if (this.settings.sprites == null) {
            SystemData.loadSprites(2);
            this.settings.sprites = SystemData.getSpriteFrames(40);
         }

         this.maze.init(10);
         // Mode 15 keeps the current lives and game state. Any other mode sets lives to 5 when
         // flagBits is 2 (otherwise 3) and starts a new game.
         if (mode != 15) {
            if (SystemData.flagBits == 2) {
               this.settings.lives = 5;
            } else {
               this.settings.lives = 3;
            }

            // The span is what remains from the transition value up to 100, so startNewGame ends
            // its progress at exactly 100; for example, at 40 the span is 60.
            this.startNewGame(100 - GameCanvas.transitionAlpha);
         }

         // Both head insertions put 12 ahead of 0, so the screen is cleared and the icons drawn
         // before the maze, and both run before everything startNewGame queued.
         this.queueEvent(0, true, null);
         this.queueEvent(12, true, null);
         this.queueEvent(2, false, null);
         this.queueEvent(3, false, null);
         this.queueEvent(4, false, null);
         this.queueEvent(5, false, null);
         this.queueEvent(10, false, null);
         this.queueEvent(19, false, null);
         this.queueEvent(28, false, null);
         this.canvas.onEvent(100);
      } catch (Exception e) {
      }

   }

    /**
     * Thread body started by update in state 32. It loads the next level while update idles in
     * state 36, and the state 33 that loadLevel sets at its end hands control back to update.
     */
    public void run() {
      try {
         this.loadLevel();
      } catch (Exception e) {
      }

   }

    /**
     * Appends to the shared task list that update checks every frame; the order in the list
     * matters only for tasks that fall due on the same frame.
     */
    public final void addTask(Task task) {
      this.settings.tasks.addElement(task);
   }

    /**
     * Runs the action for a due task, chosen by its type. Type 0 is the plain delay: it only
     * advances settings.state, which is how every Task(0, n) holds the state machine. The other
     * types queue erase or redraw codes for render; for example, type 4 restores the background
     * under sprite 48 and puts back the in-play soft labels.
     */
    private final void runEvent(int type) {
      switch(type) {
      case 0:
         this.settings.state++;
         break;
      case 1:
         this.settings.fruitState = 0;
         this.queueEvent(16, false, null);
         break;
      case 2:
         this.queueEvent(17, false, null);
         break;
      case 3:
         this.queueEvent(8, false, null);
         break;
      case 4:
         this.queueEvent(14, false, null);
         this.canvas.setSoftLabels("Menu", "Pause");
         break;
      case 5:
         this.queueEvent(15, false, null);
         break;
      case 7:
         // Drops the extra-life icon and queues code 10, which repaints the lives column.
         this.settings.extraLifeShown = false;
         this.queueEvent(10, false, null);
         break;
      case 8:
         this.queueEvent(23, false, null);
         this.queueEvent(24, false, null);
         break;
      case 9:
         ++this.settings.timerCount;
         break;
      }

   }

    /**
     * Per-frame step. With no overlay and no pause, it runs due tasks and then the handler for
     * settings.state. With an overlay open, it only passes keys on and, after state 37, moves the
     * end-screen ticker. Nothing runs while SystemData.paused is set, and exceptions are
     * swallowed.
     */
    public void update() {
      try {
         if (!SystemData.paused) {
            if (this.menu == null && this.dialog == null) {
               if (!this.settings.paused) {
                  // Dropping the score box during play makes drawScoreBox build a new one with the
                  // current score at the next pause.
                  if (this.scoreBox != null) {
                     this.scoreBox = null;
                  }

                  for(int index = 0; index < this.settings.tasks.size(); index++) {
                     Task task = (Task)this.settings.tasks.elementAt(index);
                     if (task.isDue(SystemData.frameTime)) {
                        this.runEvent(task.getType());
                        // index-- makes the loop check again the slot that the next task shifts
                        // into after the removal, so no due task is skipped this frame.
                        this.settings.tasks.removeElementAt(index--);
                     }
                  }

                  // The states form chains: a handler runs once and then increments or sets state,
                  // and a type-0 task increments it again after a delay. For example, after a lost
                  // life, state 9 runs startLevel and becomes 10, its Task(0, 2000) moves it to
                  // 11, and 11 returns to play in state 3.
                  switch(this.settings.state) {
                  // State 3 is live play: it repaints the playfield, ticks the maze and counts the
                  // timer down.
                  case 3:
                     this.queueEvent(2, false, null);
                     this.countdownPaused = false;
                     this.queueEvent(12, true, null);
                     this.queueEvent(0, false, null);
                     this.queueBaseEvents();
                     if (this.settings.state < 14 && this.settings.state >= 28) {
                        this.queueEvent(23, false, null);
                     }

                     // When actorsVisible is false, frozen actors are drawn with code 27 instead
                     // of 19.
                     this.queueEvent(this.maze.actorsVisible ? 19 : 27, false, null);
                     this.queueEvent(24, false, null);
                     this.queueEvent(28, false, null);
                     this.maze.tick();
                     // The clock is not charged while the player is frozen. Zeroing lastTickTime
                     // makes the next running frame only record a start time.
                     if (this.settings.player.freezeTicks > 0) {
                        this.settings.lastTickTime = 0L;
                     } else {
                        if (this.settings.lastTickTime == 0L) {
                           this.settings.lastTickTime = System.currentTimeMillis();
                        } else {
                           this.settings.currentTime = System.currentTimeMillis();
                           // Subtracts the milliseconds since the previous frame; for example,
                           // lastTickTime 1000 and a current time of 1040 take 40 from timeLeft.
                           this.settings.timeLeft -= this.settings.currentTime - this.settings.lastTickTime;
                           this.settings.lastTickTime = this.settings.currentTime;
                        }

                        // Time up: sprite 45 is drawn, and state waits at 37 until its Task(0,
                        // 2000) makes it 38, where nextState 35 opens the time-up dialog.
                        if (this.settings.timeLeft <= 0L) {
                           this.settings.timeLeft = 0L;
                           this.queueEvent(11, false, null);
                           this.settings.state = 37;
                           this.addTask(new Task(0, 2000));
                           this.nextState = 35;
                           this.canvas.clearSoftLabels();
                        }
                     }
                     break;
                  case 4:
                     this.finishLevel();
                     break;
                  // State 9 (after a lost life) and state 33 (after loadLevel) both set up the
                  // board.
                  case 9:
                  case 33:
                     this.startLevel();
                     break;
                  case 11:
                  case 35:
                     this.settings.state = 3;
                     break;
                  // From 12, a Task(0, 2000) wait reaches 14. Flash and normal phases then
                  // alternate, each held by a Task(0, 200): 14 flash, 16 normal, 18 flash and so
                  // on up to 28 normal. State 30 then ends the game through endGame.
                  case 12:
                     this.advanceAfterDelay();
                     break;
                  case 14:
                  case 18:
                  case 22:
                  case 26:
                     this.startFlashPhase();
                     break;
                  case 16:
                  case 20:
                  case 24:
                  case 28:
                     this.startNormalPhase();
                     break;
                  case 30:
                     this.endGame();
                     break;
                  // The level load runs on its own thread. State 36 makes later frames return at
                  // once until run sets state 33.
                  case 32:
                     this.settings.state = 36;
                     (new Thread(this)).start();
                     break;
                  case 36:
                     return;
                  // State 38 opens the pending dialog chosen by nextState.
                  case 38:
                     if (this.dialog == null) {
                        this.showScreen(this.nextState, false);
                     }
                  }
               }

               // Keys are passed on only when the canvas reports soft labels, so clearing the
               // labels on time-up or game over stops play input.
               if (this.canvas.hasSoftLabels()) {
                  this.keyPressed(SystemData.pressedKeys);
               }
            } else {
               // With an overlay open, keys are passed on every frame so menus and dialogs respond
               // while the state machine is halted.
               this.keyPressed(SystemData.pressedKeys);
               // A state above 37 means an end dialog is up; the ticker moves only then.
               if (this.settings.state > 37) {
                  // Ticker runs across the screen, turning round at either edge
                  if (this.tickerY - 48 > (SystemData.wideScreen ? 220 : 176) + 9) {
                     this.tickerReversed = true;
                  } else if (this.tickerX < -(SystemData.spriteInset + 9)) {
                     this.tickerReversed = false;
                  }

                  // The step is 3 px on a 176-wide screen and 4 px on a 220-wide one.
                  int step = (SystemData.wideScreen ? 220 : 176) / 50;
                  if (this.tickerReversed) {
                     this.tickerFrame++;
                     this.tickerY -= step;
                     // In both directions the player stays 27 px to the right of the lead ghost.
                     this.tickerX = this.tickerY + 27;
                  } else {
                     this.tickerFrame++;
                     this.tickerX += step;
                     this.tickerY = this.tickerX - 27;
                  }

                  // Wraps the counter into 0..9.
                  this.tickerFrame %= 10;
               }
            }
         }

      } catch (Exception e) {
      }
   }

    /**
     * Pauses play unless a transition is running or an overlay is up. Sound and vibration stop and
     * the score box is queued (code 18). lastTickTime is zeroed so the paused time is never taken
     * from the countdown.
     */
    private final void pauseGame() {
      try {
         if (GameCanvas.transitionAlpha >= 0 || this.menu != null || this.dialog != null || this.scoreBox != null) {
            return;
         }

         try {
            SystemData.soundEngine.stopSound();
            SystemData.soundEngine.stopVibration();
         } catch (Exception e) {
         }

         this.settings.paused = true;
         this.canvas.setSoftLabels(null, "Resume");
         this.queueEvent(18, false, null);
         this.settings.lastTickTime = 0L;
      } catch (Error e) {
      } catch (Exception e) {
      }

   }

   /**
    * Pauses through pauseGame, with the same guards.
    */
   public void hide() {
      this.pauseGame();
   }

    /**
     * Does nothing during a transition. Otherwise it queues a full repaint with the clear (code
     * 12) at the head and the score box (code 18) at the tail; with an overlay open, the repaint
     * set is queued twice.
     */
    public void show() {
      try {
         if (GameCanvas.transitionAlpha >= 0) {
            return;
         }

         if (this.menu != null || this.dialog != null || this.scoreBox != null) {
            this.queueEvent(12, true, null);
            this.queueBaseEvents();
         }

         this.queueEvent(12, true, null);
         this.queueBaseEvents();
         this.queueEvent(18, false, null);
      } catch (Error e) {
      } catch (Exception e) {
      }

   }

   /**
    * Swaps the overlay to the given screen and sets matching soft labels; -1 removes every overlay
    * and returns to play. Case 26 reads the selected row of the menu currently open, so it must be
    * called while the help list (25) is shown. Exceptions are swallowed.
    */
   public void showScreen(int screen, boolean restoreSelection) {
      this.rebuilding = true;

      try {
         // Read before this call overwrites savedMenuIndex, so restoreSelection selects the row
         // saved on the previous swap. For example, row 2 of the pause menu opens options and
         // saves 2, and going back from options selects row 2 again.
         int previousIndex = this.savedMenuIndex;
         // Replacing an overlay queues a repaint of the playfield behind it.
         if (this.menu != null || this.dialog != null) {
            this.queueEvent(12, true, null);
            this.queueEvent(0, false, null);
            this.queueBaseEvents();
            if (this.settings.state < 14 && this.settings.state >= 28) {
               this.queueEvent(23, false, null);
            }

            this.queueEvent(24, false, null);
            if (this.menu != null) {
               this.savedMenuIndex = this.menu.getSelectedRow();
            }
         }

         this.screenState = screen;
         String[] choices;
         String[] labels;
         int[] commands;
         String message;
         switch(screen) {
         case -1:
            this.menu = null;
            this.dialog = null;
            this.canvas.setSoftLabels("Menu", "Pause");
            break;
         case 23:
            labels = new String[]{"SOUND  [* / A]    <OFF>", "VIBRATION [# / L] <OFF>"};
            if (SystemData.gameVariant == 0) {
               commands = new int[]{2, 12};
            } else {
               commands = new int[]{2, 32};
            }

            choices = new String[]{"SOUND  [* / A]     <ON>", "SOUND  [* / A]    <OFF>"};
            String[] vibrationChoices = new String[]{"VIBRATION [# / L]  <ON>", "VIBRATION [# / L] <OFF>"};
            this.menu = new MenuOverlay("OPTIONS", labels, commands, 20);
            // Choice index 0 holds the ON text and 1 the OFF text. Both rows start at 0 and are
            // set to 1 below when that feature is off.
            this.menu.addChoices(0, choices, 0);
            this.menu.addChoices(1, vibrationChoices, 0);
            this.dialog = null;
            if (!SystemData.soundEnabled) {
               this.menu.setChoice(0, 1);
            }

            if (!SystemData.vibrationEnabled) {
               this.menu.setChoice(1, 1);
            }
            break;
         case 25:
            labels = new String[]{"INTRO", "GOAL", "RULES", "CONTROLS", "HINTS & TIPS", "ABOUT"};
            if (SystemData.gameVariant == 0) {
               commands = new int[]{8, 1, 3, 4, 6, 7};
            } else {
               commands = new int[]{0, 1, 5, 28, 23, 7};
            }

            this.menu = new MenuOverlay("HELP", labels, commands, 20);
            this.dialog = null;
            this.canvas.setSoftLabels("Select", "Back");
            break;
         case 26:
            // helpIndex keeps the topic so relayout can rebuild this page later.
            int row = this.menu.getSelectedRow();
            this.helpIndex = row;
            labels = new String[]{"INTRO", "GOAL", "RULES", "CONTROLS", "HINTS & TIPS", "ABOUT"};
            // choices is the array element of SystemData.helpText itself, so the version written
            // below stays in that array for later openings.
            choices = SystemData.helpText[SystemData.gameVariant][row];

            try {
               if (labels[row].equals("ABOUT")) {
                  String version = this.demo.getAppProperty("Internal-Version");
                  if (version != null) {
                     choices[choices.length - 1] = "<BR><BR>" + version;
                  }
               }
            } catch (Exception e) {
            }

            // Wraps to the screen width less 6 px: 170 on a 176-wide screen, 214 on a 220-wide
            // one.
            Object[] pages = GameFont.wrapText(-3, choices, (SystemData.wideScreen ? 220 : 176) - 6);
            this.menu = new MenuOverlay("HELP_TEXT", null, null, 20);
            this.menu.openOptions(labels[row], pages);
            this.dialog = null;
            this.canvas.setSoftLabels(null, "Back");
            break;
         case 27:
            // Only row 0's text depends on the variant. keyPressed acts on the selected row index,
            // not on commands.
            labels = new String[]{"", "RESUME", "OPTIONS", "HELP", "END GAME"};
            if (SystemData.gameVariant == 0) {
               labels[0] = "BUY PAC-MAN";
               commands = new int[]{30, 0, 2, 3, 17};
            } else {
               labels[0] = "BUY Ms. PAC-MAN";
               commands = new int[]{29, 8, 2, 5, 31};
            }

            this.menu = new MenuOverlay("PAUSED", labels, commands, 20);
            this.dialog = null;
            this.canvas.setSoftLabels("Select", "Back");
            break;
         case 31:
            this.dialog = new TextBox("END CURRENT GAME?");
            this.menu = null;
            this.canvas.setSoftLabels("Yes", "No");
            break;
         case 35:
            message = "TIME UP!\n\nPRESS THE BUY BUTTON TO GO TO THE DOWNLOAD PAGE AND GET THE FULL VERSION OF " + (SystemData.gameVariant == 0 ? "PAC-MAN!" : "MS. PAC-MAN!");
            this.dialog = new TextBox(message);
            this.menu = null;
            this.canvas.setSoftLabels("Buy", "Title");
            break;
         case 36:
            // The clear time is the limit minus the time left, in ms. For example, 30000 - 12345 =
            // 17655 gives 17 and 6, shown as 17.6 sec.
            long seconds = (this.settings.timeLimit - this.settings.timeLeft) / 1000L;
            long tenths = (this.settings.timeLimit - this.settings.timeLeft) % 1000L / 100L;
            message = "CLEAR TIME: " + seconds + "." + tenths + " sec\n\n" + "PRESS THE BUY BUTTON TO GO TO THE DOWNLOAD PAGE AND GET THE FULL VERSION OF " + (SystemData.gameVariant == 0 ? "PAC-MAN!" : "MS. PAC-MAN!");
            this.dialog = new TextBox(message);
            this.menu = null;
            this.canvas.setSoftLabels("Buy", "Title");
            break;
         case 37:
            message = "GAME OVER!\n\nPRESS THE BUY BUTTON TO GO TO THE DOWNLOAD PAGE AND GET THE FULL VERSION OF " + (SystemData.gameVariant == 0 ? "PAC-MAN!" : "MS. PAC-MAN!");
            this.dialog = new TextBox(message);
            this.menu = null;
            this.canvas.setSoftLabels("Buy", "Title");
         }

         if (restoreSelection && this.menu != null) {
            this.menu.selectItem(previousIndex);
         }
      } catch (Exception e) {
      }

      // Reset outside the try, so a failed swap does not keep render from painting overlays.
      this.rebuilding = false;
   }

    /**
     * Flips sound for option 0 and vibration for any other value by passing the negated current
     * flag to the sound engine. Callers read SystemData.soundEnabled or vibrationEnabled right
     * afterwards, so the menu shows whatever value the engine leaves there.
     */
    private void toggleOption(int option) {
      try {
         if (option == 0) {
            SystemData.soundEngine.setSoundEnabled(!SystemData.soundEnabled);
         } else {
            SystemData.soundEngine.setVibrationEnabled(!SystemData.vibrationEnabled);
         }
      } catch (Exception e) {
      }

   }

    /**
     * Adds a draw code to the render queue: at the head when first is true, otherwise at the tail.
     * Repeated head insertions come out in reverse order, so queuing 0 and then 12 with first true
     * drains as 12, 0. Optional data is stored directly after its code.
     */
    public final void queueEvent(int event, boolean first, Object[] data) {
      int position = first ? 0 : this.settings.drawQueue.size();
      this.settings.drawQueue.insertElementAt(new Byte((byte)event), position);
      if (data != null) {
         this.settings.drawQueue.insertElementAt(data, position + 1);
      }

   }

    /**
     * Paints from the draw queue. The help page paints only its menu. During loading (states 32
     * and 36) only the playfield is blacked out. Otherwise the queued codes are drained in order,
     * and then the end ticker and any overlay are drawn on top.
     */
    public void render(Graphics graphics) {
      if (this.settings != null) {
         // One-shot full black fill requested by relayout.
         if (this.clearScreen) {
            this.clearScreen = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, SystemData.wideScreen ? 220 : 176, SystemData.wideScreen ? 166 : 210);
         }

         if (this.screenState == 26 && this.menu != null && !this.rebuilding) {
            if (this.infoBox != null || this.textScroll != 0) {
               this.textScroll = 0;
               this.infoBox = null;
            }

            this.menu.paint(graphics);
         } else if (this.settings.state != 32 && this.settings.state != 36) {
            // Behind an overlay or a pause, the screen is blacked out and a full repaint is
            // queued, which this same drain then paints.
            if (this.settings.paused || this.menu != null || this.dialog != null) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, SystemData.wideScreen ? 220 : 176, SystemData.wideScreen ? 166 : 210);
               this.queueBaseEvents();
               if (this.settings.state < 14 && this.settings.state >= 28) {
                  this.queueEvent(23, false, null);
               }

               this.queueEvent(24, false, null);
               this.queueEvent(18, false, null);
            }

            // Drains every code queued so far, including the ones queued above in this call.
            while(this.settings.drawQueue.size() != 0) {
               // The clip is reset for each code, so each handler starts with the full-screen clip
               // whatever the previous one left.
               graphics.setClip(0, 0, SystemData.wideScreen ? 220 : 176, SystemData.wideScreen ? 166 : 210);
               byte event = (Byte)this.settings.drawQueue.firstElement();
               this.settings.drawQueue.removeElementAt(0);

               try {
                  switch(event) {
                  case 0:
                     this.maze.paint(graphics);
                     continue;
                  case 2:
                     // Column of the lowest score digit: on 176 x 210 it is ((176 - 140) >> 1) +
                     // 140 - 15 = 143. The y value is 31 minus the digit height, just above the
                     // 140 x 155 playfield that starts at y 31.
                     int scoreX = ((SystemData.wideScreen ? 220 : 176) - 140 >> 1) + 140 - 5 - 10;
                     int scoreY = ((SystemData.wideScreen ? 166 : 210) - 155 >> 1) + 4 - this.settings.sprites[46].getHeight() - 1 + 0 + 1;
                     this.drawScore(graphics, scoreX, scoreY, this.settings.score);
                     continue;
                  case 3:
                     this.drawBonusIcon(graphics);
                     continue;
                  case 4:
                     this.drawSoundIcon(graphics);
                     continue;
                  case 5:
                     this.drawVibrationIcon(graphics);
                     continue;
                  case 6:
                     this.maze.drawPopup(graphics, this.settings.popupValue, this.settings.popupX, this.settings.popupY);
                     continue;
                  case 7:
                     this.settings.bonus.draw(graphics);
                     continue;
                  case 8:
                     // Anchor 17 is TOP | HCENTER, so the sprite is centred across the screen 85
                     // px below the playfield top; on 176 x 210 that is (88, 116).
                     this.drawSprite(graphics, 48, (SystemData.wideScreen ? 220 : 176) >> 1, 85 + (((SystemData.wideScreen ? 166 : 210) - 155 >> 1) + 4), 17);
                     continue;
                  case 9:
                     this.drawSprite(graphics, 47, (SystemData.wideScreen ? 220 : 176) >> 1, 55 + (((SystemData.wideScreen ? 166 : 210) - 155 >> 1) + 4), 17);
                     break;
                  case 10:
                     break;
                  case 11:
                     this.drawSprite(graphics, 45, (SystemData.wideScreen ? 220 : 176) >> 1, 85 + (((SystemData.wideScreen ? 166 : 210) - 155 >> 1) + 4), 17);
                     continue;
                  case 12:
                     // Full black clear, then both status icons, since the clear wipes them.
                     graphics.setClip(0, 0, SystemData.wideScreen ? 220 : 176, SystemData.wideScreen ? 166 : 210);
                     graphics.setColor(0);
                     graphics.fillRect(0, 0, SystemData.wideScreen ? 220 : 176, SystemData.wideScreen ? 166 : 210);
                     this.drawSoundIcon(graphics);
                     this.drawVibrationIcon(graphics);
                     continue;
                  case 14:
                     int readyWidth = this.settings.sprites[48].getWidth();
                     int readyHeight = this.settings.sprites[48].getHeight();
                     // Repaints the maze background over the area where code 8 drew sprite 48,
                     // centred by subtracting half the sprite's width.
                     this.maze.restoreBackground(graphics, ((SystemData.wideScreen ? 220 : 176) >> 1) - (readyWidth >> 1), 85 + (((SystemData.wideScreen ? 166 : 210) - 155 >> 1) + 4), readyWidth, readyHeight);
                     continue;
                  case 15:
                     int playerWidth = this.settings.sprites[47].getWidth();
                     int playerHeight = this.settings.sprites[47].getHeight();
                     this.maze.restoreBackground(graphics, ((SystemData.wideScreen ? 220 : 176) >> 1) - (playerWidth >> 1), 55 + (((SystemData.wideScreen ? 166 : 210) - 155 >> 1) + 4), playerWidth, playerHeight);
                     continue;
                  case 16:
                     this.settings.bonus.drawScore(graphics);
                     continue;
                  case 17:
                     this.settings.bonus.erase(graphics);
                     continue;
                  case 18:
                     // The score box appears only on a plain pause, never under a menu or dialog.
                     if (this.settings.paused && this.menu == null && this.dialog == null) {
                        this.drawScoreBox(graphics);
                     }
                     continue;
                  case 19:
                     this.maze.drawActors(graphics);
                     continue;
                  case 20:
                     this.maze.drawFlashPhase(graphics);
                     continue;
                  case 21:
                     this.maze.drawNormalPhase(graphics);
                     continue;
                  case 22:
                     this.settings.bonus.onEaten(graphics);
                     continue;
                  case 23:
                     this.maze.drawGhosts(graphics);
                     continue;
                  case 24:
                     this.maze.drawPlayer(graphics);
                     continue;
                  case 25:
                     this.maze.drawFruitScore(graphics);
                     continue;
                  case 26:
                     this.maze.drawGhostScore(graphics);
                     continue;
                  case 27:
                     this.maze.drawFrozenActors(graphics);
                     continue;
                  case 28:
                     // Countdown at playfield x + 10, on the same line as the score. The tens
                     // digit is drawn only from 10 s up, but x still advances 5 so the ones digit
                     // keeps its column; for example, 9870 ms draws 9, a dot and 8.
                     int digitHeight = this.settings.sprites[46].getHeight();
                     int timerWidth = 15 + GameFont.stringWidth(-1, ".");
                     int timerX = ((SystemData.wideScreen ? 220 : 176) - 140 >> 1) + 10;
                     int timerY = ((SystemData.wideScreen ? 166 : 210) - 155 >> 1) + 4 - digitHeight - 1 + 0 + 1;
                     int seconds = (int)(this.settings.timeLeft / 1000L);
                     int tenths = (int)(this.settings.timeLeft % 1000L / 100L);
                     graphics.setColor(0);
                     // Blacks out three 5 px digit cells plus the dot width before the redraw.
                     graphics.fillRect(timerX - 1, timerY, timerWidth + 1, digitHeight);
                     graphics.setColor(16777215);
                     if (seconds >= 10) {
                        this.drawDigit(graphics, seconds / 10, timerX, timerY);
                     }

                     timerX += 5;
                     this.drawDigit(graphics, seconds % 10, timerX, timerY);
                     timerX += 5;
                     graphics.setFont(GameFont.getFont(-1));
                     int dotY = ((SystemData.wideScreen ? 166 : 210) - 155 >> 1) + 4 - graphics.getFont().getHeight() + 1 + 0 + 1;
                     graphics.setColor(16777215);
                     graphics.drawString(".", timerX, dotY, 20);
                     this.drawDigit(graphics, tenths, timerX + (GameFont.stringWidth(-1, ".") + 0), timerY);
                     continue;
                  default:
                     continue;
                  }

                  // Only events 9 and 10 get here
                  this.drawLives(graphics);
               } catch (Error e) {
               } catch (Exception e) {
               }
            }

            // After state 37 the dialog screen gets a ticker on a black screen: ghosts and player
            // run along a line at half the dialog's y.
            if (this.settings.state > 37) {
               graphics.setClip(0, 0, SystemData.wideScreen ? 220 : 176, SystemData.wideScreen ? 166 : 210);
               graphics.setColor(0);
               graphics.fillRect(0, 0, SystemData.wideScreen ? 220 : 176, SystemData.wideScreen ? 166 : 210);
               int row = this.dialog.y >> 1;
               if (this.tickerReversed) {
                  int ghostX = this.tickerY;

                  for(int ghost = 0; ghost < 4; ghost++) {
                     int clipX = ghostX;
                     int clipWidth = 9;
                     // Clips each 9 px cell at the left edge: at ghostX = -4 the clip spans 0 to
                     // 5, and below -9 it is empty.
                     if (clipX < 0) {
                        clipX = 0;
                        clipWidth = ghostX < -9 ? 0 : ghostX + 9;
                     }

                     graphics.setClip(clipX, row, clipWidth, 9);
                     // The sprite is a strip of 9 px frames; shifting it left by frame * 9 puts
                     // one frame inside the clip. Anchor 2 | 4 is VCENTER | LEFT, so row + 4
                     // centres the 9 px frame in its cell.
                     graphics.drawImage(this.settings.sprites[4], ghostX - this.tickerFrame % 2 * 9, row + 4, 2 | 4);
                     ghostX -= 12;
                  }

                  Image player = SystemData.gameVariant == 0 ? this.settings.sprites[33] : this.settings.sprites[27];
                  int playerX = this.tickerX;
                  // The player cell is a square of side 9 + 2 * spriteInset (13 for an inset of
                  // 2), clipped at the left edge like the ghosts.
                  int playerWidth = 9 + 2 * SystemData.spriteInset;
                  if (playerX < 0) {
                     playerX = 0;
                     playerWidth = this.tickerX < -playerWidth ? 0 : this.tickerX + playerWidth;
                  }

                  graphics.setClip(playerX, row - SystemData.spriteInset, playerWidth, 9 + 2 * SystemData.spriteInset);
                  // Three frames, stepped by the cell size. The vertical centre row + (size >> 1)
                  // - inset matches the clip that starts at row - inset; for an inset of 2 it is
                  // row + 4.
                  graphics.drawImage(player, this.tickerX - this.tickerFrame % 3 * (9 + 2 * SystemData.spriteInset), row + (9 + 2 * SystemData.spriteInset >> 1) - SystemData.spriteInset, 2 | 4);
                  graphics.setClip(0, 0, SystemData.wideScreen ? 220 : 176, SystemData.wideScreen ? 166 : 210);
               } else {
                  int ghostX = this.tickerY;

                  for(int ghost = 0; ghost < 4; ghost++) {
                     Image ghostImage;
                     // Moving right, each ghost uses its own sprite; moving left, all four use
                     // sprite 4.
                     switch(ghost) {
                     case 1:
                        ghostImage = this.settings.sprites[40];
                        break;
                     case 2:
                        ghostImage = this.settings.sprites[23];
                        break;
                     case 3:
                        ghostImage = this.settings.sprites[8];
                        break;
                     default:
                        ghostImage = this.settings.sprites[2];
                     }

                     int clipX = ghostX;
                     int clipWidth = 9;
                     if (clipX < 0) {
                        clipX = 0;
                        clipWidth = ghostX < -9 ? 0 : ghostX + 9;
                     }

                     graphics.setClip(clipX, row, clipWidth, 9);
                     graphics.drawImage(ghostImage, ghostX - this.tickerFrame % 2 * 9, row + 4, 2 | 4);
                     ghostX -= 12;
                  }

                  Image player = SystemData.gameVariant == 0 ? this.settings.sprites[34] : this.settings.sprites[28];
                  int playerX = this.tickerX;
                  int playerWidth = 9 + 2 * SystemData.spriteInset;
                  if (playerX < 0) {
                     playerX = 0;
                     playerWidth = this.tickerX < -playerWidth ? 0 : this.tickerX + playerWidth;
                  }

                  graphics.setClip(playerX, row - SystemData.spriteInset, playerWidth, 9 + 2 * SystemData.spriteInset);
                  graphics.drawImage(player, this.tickerX - this.tickerFrame % 3 * (9 + 2 * SystemData.spriteInset), row + (9 + 2 * SystemData.spriteInset >> 1) - SystemData.spriteInset, 2 | 4);
                  graphics.setClip(0, 0, SystemData.wideScreen ? 220 : 176, SystemData.wideScreen ? 166 : 210);
               }
            }

            // The overlay is drawn last so it sits over the playfield. With a menu open, a full
            // repaint is also queued for the next frame.
            if (this.menu != null && !this.rebuilding) {
               this.queueBaseEvents();
               if (this.settings.state < 14 && this.settings.state >= 28) {
                  this.queueEvent(23, false, null);
               }

               this.queueEvent(24, false, null);
               this.queueEvent(18, false, null);
               this.menu.paint(graphics);
            } else if (this.dialog != null && !this.rebuilding) {
               this.dialog.paint(graphics);
            }
         } else {
            // During loading only the 140 x 155 playfield rectangle is blacked out.
            graphics.setColor(0);
            graphics.fillRect((SystemData.wideScreen ? 220 : 176) - 140 >> 1, ((SystemData.wideScreen ? 166 : 210) - 155 >> 1) + 4, 140, 155);
         }
      }

   }

    /**
     * Draws one digit from sprite 46, a strip of 5 px digit cells. The clip limits drawing to one
     * cell and the strip is shifted left by 5 * digit, so digit 3 draws the strip at x - 15. The
     * cell is blacked out first, and the full-screen clip is restored afterwards.
     */
    private final void drawDigit(Graphics graphics, int digit, int x, int y) {
      int digitWidth = 5;
      int digitHeight = this.settings.sprites[46].getHeight();
      int offset = digitWidth * digit;
      graphics.setClip(x, y, digitWidth, digitHeight);
      graphics.setColor(0);
      graphics.fillRect(x, y, digitWidth, digitHeight);
      graphics.drawImage(this.settings.sprites[46], x - offset, y, 20);
      graphics.setClip(0, 0, SystemData.wideScreen ? 220 : 176, SystemData.wideScreen ? 166 : 210);
   }

    // Draws the value right to left, with a trailing zero
    private void drawScore(Graphics graphics, int x, int y, int value) {
      int startX = x;
      int startY = y;
      int step = -5;
      this.drawDigit(graphics, 0, startX, startY);
      int digitX = startX + step;

      // Each pass takes the lowest decimal digit and steps 5 px left. For example, 123 puts 3, 2
      // and 1 at x - 5, x - 10 and x - 15, showing 1230; a value of 0 shows only the 0.
      while(value != 0) {
         int digit = value % 10;
         value /= 10;
         this.drawDigit(graphics, digit, digitX, startY);
         digitX += step;
      }

   }

    /**
     * Redraws the lives column to the left of the playfield. It blacks out a 50 px strip ending at
     * the playfield bottom, then stacks one icon per spare life upward in 10 px steps. The two
     * variants differ only by one pixel in x.
     */
    private final void drawLives(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, SystemData.wideScreen ? 220 : 176, SystemData.wideScreen ? 166 : 210);
      if (SystemData.gameVariant == 0) {
         graphics.fillRect(((SystemData.wideScreen ? 220 : 176) - 140 >> 1) - 9 - 1, 155 + (((SystemData.wideScreen ? 166 : 210) - 155 >> 1) + 4) - 50, 9 + 2 * SystemData.spriteInset + 0, 50);
      } else {
         graphics.fillRect(((SystemData.wideScreen ? 220 : 176) - 140 >> 1) - 9 - 2, 155 + (((SystemData.wideScreen ? 166 : 210) - 155 >> 1) + 4) - 50, 9 + 2 * SystemData.spriteInset + 0, 50);
      }

      // Spare lives are the lives minus the one in play, capped at 5. The extra-life flag adds one
      // more icon, so 8 lives with the flag set show 6.
      int count = this.settings.lives - 1;
      if (count > 5) {
         count = 5;
      }

      if (this.settings.extraLifeShown) {
         ++count;
      }

      Image lifeImage = this.settings.sprites[SystemData.gameVariant == 0 ? 33 : 27];
      int lifeWidth = 9 + 2 * SystemData.spriteInset;

      for(int life = 0; life < count; ++life) {
         if (SystemData.gameVariant == 0) {
            // Icon i sits (i + 1) * 10 px above the playfield bottom; on a 210-tall screen that
            // bottom is 186, so the first icon is at y 176.
            graphics.setClip(((SystemData.wideScreen ? 220 : 176) - 140 >> 1) - 9 - 1, ((SystemData.wideScreen ? 166 : 210) - 155 >> 1) + 4 + 155 - (life + 1) * 10, 9 + 2 * SystemData.spriteInset, lifeImage.getHeight());
         } else {
            graphics.setClip(((SystemData.wideScreen ? 220 : 176) - 140 >> 1) - 9 - 2, ((SystemData.wideScreen ? 166 : 210) - 155 >> 1) + 4 + 155 - (life + 1) * 10, 9 + 2 * SystemData.spriteInset, lifeImage.getHeight());
         }

         graphics.drawImage(lifeImage, ((SystemData.wideScreen ? 220 : 176) - 140 >> 1) - (9 + SystemData.spriteInset) - 1 - lifeWidth, ((SystemData.wideScreen ? 166 : 210) - 155 >> 1) + 4 + 155 - (life + 1) * 10, 16 | 4);
      }

      graphics.setClip(0, 0, SystemData.wideScreen ? 220 : 176, SystemData.wideScreen ? 166 : 210);
   }

    /**
     * Blacks out a 9 x 9 cell to the right of the playfield and draws, at its bottom, the sprite
     * that bonus.fruitID gives for the current level.
     */
    private final void drawBonusIcon(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, SystemData.wideScreen ? 220 : 176, SystemData.wideScreen ? 166 : 210);
      graphics.fillRect(140 + ((SystemData.wideScreen ? 220 : 176) - 140 >> 1) + 2, 155 + (((SystemData.wideScreen ? 166 : 210) - 155 >> 1) + 4) - 54, 9, 9);
      // settings.level indexes fruitID rows directly; column 0 holds the sprite index.
      graphics.drawImage(this.settings.sprites[this.settings.bonus.fruitID[this.settings.level][0]], 140 + ((SystemData.wideScreen ? 220 : 176) - 140 >> 1) + 1, 155 + (((SystemData.wideScreen ? 166 : 210) - 155 >> 1) + 4) - 9, 20);
   }

    /**
     * Sound icon at the top left (0, 1); when sound is off, its area is blacked out instead, 9 px
     * tall.
     */
    private final void drawSoundIcon(Graphics graphics) {
      if (SystemData.soundEnabled) {
         graphics.drawImage(this.settings.sprites[44], 0, 1, 16 | 4);
      } else {
         graphics.setColor(0);
         graphics.fillRect(0, 1, this.settings.sprites[44].getWidth(), 9);
      }

   }

    /**
     * Mirror of drawSoundIcon at the top right, placed by the icon's width; exceptions are
     * swallowed.
     */
    private final void drawVibrationIcon(Graphics graphics) {
      try {
         if (SystemData.vibrationEnabled) {
            graphics.drawImage(this.settings.sprites[49], (SystemData.wideScreen ? 220 : 176) - this.settings.sprites[49].getWidth(), 1, 16 | 4);
         } else {
            graphics.setColor(0);
            graphics.fillRect((SystemData.wideScreen ? 220 : 176) - this.settings.sprites[49].getWidth(), 1, this.settings.sprites[49].getWidth(), 9);
         }
      } catch (Exception e) {
      }

   }

    /**
     * Handles one key bitmask for the current screen. The sound and vibration toggles work on
     * every screen. With a menu open, direction codes move the selection or cycle choices, and
     * then screenState decides what bits 32, 64 and 1048576 do. Synchronized, so calls through
     * this instance do not interleave.
     */
    public synchronized void keyPressed(int k) {
      try {
         // Star toggles sound, hash toggles vibration
         if (k == 262144) {
            this.toggleOption(0);
            // On the options screen, the row's choice is set to match the new flag.
            if (this.screenState == 23) {
               this.menu.setChoice(0, SystemData.soundEnabled ? 0 : 1);
            }

            // Queues a redraw of the icon so it matches the new setting.
            this.queueEvent(4, false, null);
         } else if (k == 524288) {
            this.toggleOption(1);
            if (this.screenState == 23) {
               this.menu.setChoice(1, SystemData.vibrationEnabled ? 0 : 1);
            }

            this.queueEvent(5, false, null);
         }

         if (this.menu != null) {
            // Down or up held on an option-mode menu (a help page) moves the selection again every
            // fourth frame: keyRepeat counts the frames since the last move.
            if (k != 2 && (SystemData.heldKeys != 2 || !this.menu.isOptionMode() || this.keyRepeat++ < 3)) {
               if (k != 1 && (SystemData.heldKeys != 1 || !this.menu.isOptionMode() || this.keyRepeat++ < 3)) {
                  // Codes 4 and 8 cycle the row's choice left and right; on the options screen
                  // this also flips the matching setting.
                  if (k == 4) {
                     this.menu.cycleChoice(-1);
                     if (this.screenState == 23) {
                        this.toggleOption(this.menu.getSelectedRow());
                     }
                  } else if (k == 8) {
                     this.menu.cycleChoice(1);
                     if (this.screenState == 23) {
                        this.toggleOption(this.menu.getSelectedRow());
                     }
                  }
               } else {
                  this.keyRepeat = 0;
                  this.menu.moveSelection(-1);
               }
            } else {
               this.keyRepeat = 0;
               this.menu.moveSelection(1);
            }
         }

         switch(this.screenState) {
         case -1:
            // Bit 32 during play opens the pause menu. The queue is cleared and refilled with a
            // base repaint, sound stops, and lastTickTime is zeroed so time spent in the menu is
            // not charged.
            if ((k & 32) != 0 && !this.settings.paused) {
               this.settings.drawQueue.removeAllElements();
               this.queueBaseEvents();
               SystemData.soundEngine.stopSound();
               SystemData.soundEngine.stopVibration();
               this.settings.lastTickTime = 0L;
               this.showScreen(27, false);
            } else if ((k & 64) != 0) {
               if (this.settings.paused) {
                  this.settings.paused = false;
                  this.canvas.setSoftLabels("Menu", "Pause");
                  this.queueEvent(12, true, null);
                  this.queueBaseEvents();
               } else {
                  this.pauseGame();
               }
            }
            break;
         case 23:
            // Bit 1048576 or 32 cycles the selected row and flips its setting. Bit 64 returns to
            // the pause menu on the row saved when options opened.
            if ((k & 1048576) != 0 || (k & 32) != 0) {
               this.menu.cycleChoice(1);
               this.toggleOption(this.menu.getSelectedRow());
               break;
            }

            if ((k & 64) != 0) {
               this.showScreen(27, true);
            }
            break;
         case 25:
            if ((k & 1048576) != 0 || (k & 32) != 0) {
               this.showScreen(26, false);
            } else if ((k & 64) != 0) {
               // Going back from help opens the pause menu with the HELP row (3) selected, which
               // overrides the restored row.
               this.showScreen(27, true);
               this.menu.selectItem(3);
            }
            break;
         case 26:
            if ((k & 64) != 0) {
               // Going back from a help page selects the topic row that was saved when the page
               // opened.
               this.showScreen(25, true);
            }
            break;
         case 27:
            if ((k & 1048576) != 0 || (k & 32) != 0) {
               // Dispatches on the row number, which follows the label order built in showScreen
               // case 27.
               switch(this.menu.getSelectedRow()) {
               case 0:
                  this.demo.openDownloadPage(SystemData.gameVariant);
                  break;
               case 1:
                  this.showScreen(-1, false);
                  break;
               case 2:
                  this.showScreen(23, false);
                  break;
               case 3:
                  this.showScreen(25, false);
                  break;
               case 4:
                  this.showScreen(31, false);
               }
            } else if ((k & 64) != 0) {
               this.showScreen(-1, false);
            }
            break;
         case 31:
            // Confirming ends the game at once: state 38 with nextState 37, and the game-over
            // dialog is shown right away.
            if ((k & 32) != 0) {
               this.settings.state = 38;
               this.nextState = 37;
               this.showScreen(37, false);
            } else if ((k & 64) != 0) {
               this.showScreen(27, true);
            }
            break;
         case 35:
         case 36:
         case 37:
            // Bit 64 hands over to the canvas's next screen; bit 32 or 1048576 calls
            // demo.openDownloadPage for the variant.
            if ((k & 64) != 0) {
               this.canvas.setNextScreen(0, 7);
            } else if ((k & 32) != 0 || (k & 1048576) != 0) {
               this.demo.openDownloadPage(SystemData.gameVariant);
            }
         }
      } catch (Exception e) {
      }

   }

    /**
     * Builds the first board and schedules the opening. The maze for the level (capped at 19) is
     * selected, built and filled with dots, a full paint is queued, and sprites 47 and 48 are
     * drawn. Progress goes to the canvas in quarter steps of progressSpan. The countdown is set to
     * 30000 ms, and state advances once now and once more when the Task(0, 4500) fires.
     */
    private final void startNewGame(int progressSpan) {
      final int startAlpha = GameCanvas.transitionAlpha;
      this.maze.resetActors();
      short level = this.settings.level;
      // Levels from 20 up reuse maze 19.
      if (level >= 20) {
         level = 19;
      }

      this.maze.selectMaze(level);
      this.canvas.onEvent(GameCanvas.transitionAlpha + progressSpan / 4);
      this.maze.buildMaze(this.settings.mazeIndex, 2);
      this.canvas.onEvent(GameCanvas.transitionAlpha + progressSpan / 4);
      this.maze.buildMaze(this.settings.mazeIndex, this.settings.mazeColor);
      this.canvas.onEvent(GameCanvas.transitionAlpha + progressSpan / 4);
      this.maze.fillDots();
      this.queueEvent(10, false, null);
      this.maze.actorsVisible = true;
      this.queueEvent(0, false, null);
      this.queueEvent(19, false, null);
      this.queueEvent(2, false, null);
      this.queueEvent(9, false, null);
      // Codes 9 and 8 draw sprites 47 and 48 centred on the playfield; tasks of types 5 and 4
      // erase them later.
      this.queueEvent(8, false, null);
      this.maze.setFrozen(false);
      this.settings.blinkMask = 1431655765;
      this.settings.ghosts[0].released = 1;
      this.queueEvent(3, false, null);
      // Timed opening. At 2500, type 5 erases sprite 47, type 7 drops the extra-life icon and type
      // 8 redraws ghosts and player. At 4500, type 4 erases sprite 48 and restores the play
      // labels, and type 0 advances the state.
      this.addTask(new Task(0, 4500));
      this.addTask(new Task(5, 2500));
      this.addTask(new Task(4, 4500));
      this.addTask(new Task(7, 2500));
      this.addTask(new Task(8, 2500));
      SystemData.soundEngine.playSound(4);
      // 30000 ms is a 30 s countdown; timeLimit keeps the starting value so the clear time can be
      // worked out.
      this.settings.timeLeft = 30000L;
      this.settings.timeLimit = 30000L;
      ++this.settings.state;
      // startAlpha was read before the steps, so the last report is the start value plus the whole
      // span whatever the earlier calls did.
      this.canvas.onEvent(startAlpha + progressSpan);
   }

    /**
     * Sets up a board after a lost life (state 9) or a loaded level (state 33). It rebuilds the
     * maze for settings.stage, resets actors, player and ghosts, queues the paints and sprite 48,
     * and schedules the state step and the label restore at 2000. State becomes 10 or 34; the task
     * moves it to 11 or 35, which update turns back into play (3).
     */
    private void startLevel() {
      this.maze.resetBoard(true);
      this.maze.actorsVisible = true;
      this.maze.selectMaze(this.settings.stage);
      this.maze.buildMaze(this.settings.mazeIndex, this.settings.mazeColor);
      this.queueEvent(0, false, null);
      this.queueEvent(2, false, null);
      this.maze.resetActors();
      this.maze.selectMaze(this.settings.stage);
      this.maze.resetPositions();
      this.maze.resetGhosts();
      this.maze.setFrozen(false);
      this.settings.player.reset();
      this.settings.blinkMask = 1431655765;
      this.settings.ghosts[0].released = 1;
      this.queueEvent(3, false, null);
      this.queueEvent(19, false, null);
      this.queueEvent(8, false, null);
      this.addTask(new Task(0, 2000));
      this.queueEvent(10, false, null);
      this.addTask(new Task(4, 2000));
      this.queueEvent(3, false, null);
      this.queueEvent(4, false, null);
      this.queueEvent(5, false, null);
      this.settings.state++;
   }

    /**
     * Moves state 12 to 13 now, and to 14 when the Task(0, 2000) fires, which starts the flash
     * sequence.
     */
    private void advanceAfterDelay() {
      this.addTask(new Task(0, 2000));
      this.settings.state++;
   }

    /**
     * Reached at state 30 after the flash sequence. It freezes a reset board, jumps straight to 38
     * and opens the clear-time dialog (36). clearSoftLabels runs before showScreen, so the
     * dialog's Buy and Title labels are the ones left.
     */
    private void endGame() {
      this.maze.resetBoard(true);
      this.maze.resetActors();
      this.maze.resetPositions();
      this.maze.setFrozen(true);
      this.settings.blinkMask = 1431655765;
      this.settings.state = 38;
      this.canvas.clearSoftLabels();
      this.showScreen(36, false);
   }

    /**
     * Advances level and stage and rebuilds the board, ending in state 33. Progress from 0 to 100
     * goes to the canvas only when no transition is running. If it throws before the end, state
     * stays at 36.
     */
    private void loadLevel() {
      reportingProgress = false;
      if (GameCanvas.transitionAlpha < 0) {
         reportingProgress = true;
         this.canvas.onEvent(0);
      }

      this.settings.setLevel((short)(this.settings.level + 1));
      if (reportingProgress) {
         this.canvas.onEvent(10);
      }

      // Stage stops at 20; level keeps rising.
      if (this.settings.stage != 20) {
         ++this.settings.stage;
      }

      // Maze 0 is selected here; startLevel later selects the maze for the stage.
      this.maze.selectMaze(0);
      if (reportingProgress) {
         this.canvas.onEvent(30);
      }

      this.settings.energizerActive = false;
      this.settings.fruitVisible = false;
      this.settings.dotsEaten = 0;
      this.settings.ghostsEaten = 0;
      this.settings.fruitsEaten = 0;
      this.settings.bonusCount = 0;
      this.settings.levelEnded = false;
      if (reportingProgress) {
         this.canvas.onEvent(40);
      }

      this.maze.buildMaze(this.settings.mazeIndex, 2);
      if (reportingProgress) {
         this.canvas.onEvent(60);
      }

      this.maze.buildMaze(this.settings.mazeIndex, this.settings.mazeColor);
      if (reportingProgress) {
         this.canvas.onEvent(80);
      }

      this.maze.fillDots();
      this.settings.state = 33;
      if (reportingProgress) {
         this.canvas.onEvent(100);
      }

      reportingProgress = false;
   }

    /**
     * One flash step. Code 20 goes to the head so the maze is painted in its flash form before the
     * ghosts (23). Ghost frames and directions are reset, and state advances now and again after
     * the Task(0, 200).
     */
    private void startFlashPhase() {
      this.queueEvent(20, true, null);
      this.queueEvent(23, false, null);
      this.addTask(new Task(0, 200));

      for(int ghost = 0; ghost < 4; ++ghost) {
         this.settings.ghosts[ghost].frame = 0;
         this.settings.ghosts[ghost].direction = 0;
      }

      this.settings.state++;
   }

    /**
     * Counterpart of startFlashPhase using code 21; the two alternate from state 14 to 29.
     */
    private void startNormalPhase() {
      this.queueEvent(21, true, null);
      this.queueEvent(23, false, null);
      this.addTask(new Task(0, 200));
      this.settings.state++;
   }

    /**
     * State 4 handler for a lost life. With lives left, state 9 restarts the board on the next
     * frame. At zero lives, sprite 45 is drawn, sound stops, and state waits at 37 for its Task(0,
     * 2000) to reach 38, where nextState 37 opens the game-over dialog.
     */
    private void finishLevel() {
      this.settings.loseLife();
      this.settings.levelEnded = true;
      this.maze.playDeath();
      this.queueBaseEvents();
      if (this.settings.lives > 0) {
         this.settings.state = 9;
         this.canvas.restoreSoftLabels();
      } else {
         this.queueEvent(11, false, null);
         this.queueEvent(19, false, null);
         SystemData.soundEngine.stopSound();
         this.settings.state = 37;
         this.addTask(new Task(0, 2000));
         this.nextState = 37;
      }

   }

    private final void drawSprite(Graphics graphics, int sprite, int x, int y, int anchor) {
      graphics.drawImage(this.settings.sprites[sprite], x, y, anchor);
   }

    /**
     * Appends every code in eventCodes, in order, to the tail of the draw queue.
     */
    private final void queueBaseEvents() {
      for(int index = 0; index < this.eventCodes.length; ++index) {
         this.queueEvent(this.eventCodes[index], false, null);
      }

   }

    /**
     * Builds the pause score box lazily from the current score times 10, which matches the
     * trailing zero that drawScore paints. update drops the box when play resumes, so the next
     * pause shows a fresh value.
     */
    private final void drawScoreBox(Graphics graphics) {
      if (this.scoreBox == null) {
         this.scoreBox = new TextBox("null");
         this.scoreBox.setLines(new String[]{"SCORE", "" + this.settings.score * 10});
         this.scoreBox.setBounds(-1, -1, -1, this.scoreBox.height);
      }

      graphics.setClip(0, 0, SystemData.wideScreen ? 220 : 176, SystemData.wideScreen ? 166 : 210);
      this.scoreBox.paint(graphics);
   }

   /**
    * Fits the open view to the current screen width. It rebuilds the help page from helpIndex,
    * repaints the whole playfield in state 2, rewraps any dialog and resets the score box bounds.
    */
   public void relayout() {
    if (this.screenState == 26) {
        String[] labels = {
            "INTRO", "GOAL", "RULES", 
            "CONTROLS", "HINTS & TIPS", "ABOUT"
        };
        // Same text array that showScreen case 26 uses, so the version line may already be
        // written; writing it again stores the same string.
        String[] helpText = SystemData.helpText[SystemData.gameVariant][this.helpIndex];

        try {
            if (labels[this.helpIndex].equals("ABOUT")) {
                String version = this.demo.getAppProperty("Internal-Version");
                if (version != null) {
                    helpText[helpText.length - 1] = "<BR><BR>" + version;
                }
            }
        } catch (Exception e) {
        }

        Object[] pages = GameFont.wrapText(
            -3, helpText, 
            (SystemData.wideScreen ? 220 : 176) - 6
        );
        this.menu = new MenuOverlay("HELP_TEXT", null, null, 20);
        this.menu.openOptions(labels[this.helpIndex], pages);
    }

    // In state 2, render clears the screen and every part of the playfield is queued for painting.
    if (this.settings.state == 2) {
        this.clearScreen = true;
        this.maze.actorsVisible = true;

        this.queueEvent(0, false, null);
        this.queueEvent(19, false, null);
        this.queueEvent(10, false, null);
        this.queueEvent(2, false, null);
        this.queueEvent(8, false, null);
        this.queueEvent(3, false, null);
        this.queueEvent(4, false, null);
        this.queueEvent(5, false, null);
        this.queueEvent(23, false, null);
        this.queueEvent(24, false, null);
    }

    if (this.dialog != null) {
        this.dialog.wrapAndCenter();
    }

    // Before the first render of this pause scoreBox is not built yet; the draw queued by the
    // pause builds it for the new layout.
    if (this.settings.paused && this.menu == null && this.dialog == null && this.scoreBox != null) {
        this.scoreBox.setBounds(-1, -1, -1, this.scoreBox.height);
        this.queueEvent(18, false, null);
    }
}

}
