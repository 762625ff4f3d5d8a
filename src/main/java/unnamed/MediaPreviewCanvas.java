/*
 * Previews a media file streamed over HTTP. setUrl must come before startPlayback. The first start
 * spawns a worker thread that opens the connection, builds a Player from the stream and its
 * Content-Type, starts it and adds Back and Pause, then steps a loading animation every 250 ms
 * while playing. Play and Pause swap each other's command and restart or stop the same player.
 * release, used by Back and on errors, ends the loop and closes the player, connection and stream,
 * so a later start opens everything again.
 */
package unnamed;

import com.moderati.j2me.FakerMidlet;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MediaPreviewCanvas extends Canvas implements Runnable, CommandListener {

	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command playCommand = new Command("Play", Command.ITEM, 1);
	private Command pauseCommand = new Command("Pause", Command.ITEM, 10);
	
	private boolean running;
	private boolean stopRequested;
	private boolean playing;
	private String contentName;
	private String url;
	private String statusText;
	private int frameIndex;
	private int width, height;
	private Image previewImage;

	private Player player;
	
	private HttpConnection connection;
	
	public InputStream inputStream; 

	 
	private FakerMidlet midlet;
	private Thread playerThread;
	private BitmapFont font;
	private BitmapText previewText, loadingText;
	
	
	public MediaPreviewCanvas(FakerMidlet faker) {
		this.midlet = faker;
		initialize();
	}
	
    private void initialize () {
        
        frameIndex = 0;
        width = getWidth();
        height = getHeight();
        
        // A load Error, such as running out of memory, shows an alert; any other exception is
        // dropped silently.
        try {
            font = BitmapFont.load("/font_thin_black.bmf");
            previewText = font.render("...preview...");
            loadingText = font.render("...loading...");
            previewText.setBox(0, 0, 0, 36);
            previewImage = null;
        }
        catch (Exception e) {
        }
        catch (Error e) {
            midlet.addAlert("Oops, your phone doesn't have enough memory to load this file.", 
                    e.getMessage(), 4);
        }
    }

    public void commandAction (Command cmd, Displayable displayable) {
        if (displayable == this) {
            if (cmd == this.backCommand) {
            	// Back swaps Play for Pause so that a later start shows Pause, then releases
            	// playback and returns to the list.
            	release();
                this.removeCommand(playCommand);
                this.addCommand(pauseCommand);
                midlet.returnToListScreen();
            } else if (cmd == playCommand) {
            	// Play on a live player restarts it where it stopped, without a new thread or
            	// connection.
            	startPlayback();
                removeCommand(playCommand);
                addCommand(pauseCommand);
            } else if (cmd == pauseCommand) {
            	pausePlayback();
                removeCommand(pauseCommand);
            	addCommand(playCommand);
            }
        }
    }
    
    public void setUrl (String url) {
    	this.url = url;
    }

    public void startPlayback() {
    	if (url == null)
    		return;
    	playing = true;
    	// A null playerThread means either no worker yet or one cleared by release, so the stream
    	// is opened from scratch.
    	if (playerThread == null) {
    		playerThread = new Thread (this);
            statusText = "";
            running = true;
            stopRequested = false;
            playerThread.start();
    	} else if (player != null) {
            try {
                player.start();
            } catch (Exception ex) {
            }
        }
    }
    
    public synchronized void release() {
        try {
            // stopRequested ends the worker loop, and clearing playerThread makes the next start
            // build a new worker. Being synchronized with the check in run lets a release made
            // during opening be caught there.
            stopRequested = true;
            running = false;
            playerThread = null;
            if (player != null) {
                player.deallocate();
                player.close();
                player = null;
            }
            if (connection != null) {
            	connection.close();
            }
            if (inputStream != null) {
            	inputStream.close();
            }
        } catch (Exception ex) {
        }
    }
    
    public void pausePlayback () {
        try {
            // Clearing playing halts the frame animation; the worker keeps looping until release.
            playing = false;
            if (player != null) {
                player.stop();
            }
        }
        catch (MediaException ex) {
        }
    }
    
    
    public void openPlayer() {
		try {
	        connection = (HttpConnection)Connector.open(url);
	        // On any status other than 200, only an alert is shown, and no stream or player is
	        // opened.
	        if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
		        final String contentType = connection.getHeaderField("Content-Type");
		        contentName = connection.getHeaderField("Content-Name");
		        inputStream = connection.openInputStream();
	        	// Content-Name, when sent, becomes the label in paint and switches the heading to
	        	// the preview text.
	        	player = Manager.createPlayer(inputStream, contentType);
	            player.setLoopCount(1);
	        } else {
	        	midlet.addAlert("Preview error", "Oops, we can't find that file. Please try again or contact support@vendor.example", 0);
	        }
		} catch (Exception ex) {
			if (player != null) {
				player.deallocate();
				player.close();
				player = null;
			}
			ex.printStackTrace();
			midlet.addAlert("Preview Error", ex.getMessage(), 0);
		}
    }
    
    public void paint (Graphics g) {
    	g.setColor(0xffffff);
    	g.fillRect(0, 0, width, height);
        // Relies on LoadingCanvas having loaded preloadFrames; run wraps frameIndex by that
        // array's length.
        g.drawImage(LoadingCanvas.preloadFrames[frameIndex], 0, height/3, Graphics.TOP | Graphics.LEFT);
    	g.setColor(0x000000);
    	if (contentName != null) {
    		previewText.draw(width/3, height/3 - 20, g);
    	} else {
    		loadingText.draw(width/3, height/3 - 20, g);
    	}
    	
    	g.setColor(0xFF7F00);
    	// The name is centered at a fixed y of 160, whatever the screen height.
    	int labelposition = 160;
        if (contentName != null) {
        	g.drawString(contentName, width/2, labelposition , Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    public void run() {
    	// Opening and starting the player runs on this worker thread. Back and Pause are added
    	// only if start succeeds; else the error shows and the list screen comes back.
    	if (player == null) {
    		try {
                openPlayer();
                player.realize();
                player.getDuration();
                player.start();
                this.addCommand(backCommand);
                this.addCommand(pauseCommand);
                this.setCommandListener(this);
            }
            catch (Exception ex) {
                // openPlayer reports its own failures and leaves player null.
                if (player != null) {
                    midlet.addAlert("Preview Error", ex.getMessage(), 0);
                    release();
                }
            }
    	}
        // A release while the player was opening found nothing to close: close what was opened.
        synchronized (this) {
            if (stopRequested) {
                release();
            }
        }
        // Frames advance only while both running and playing are set. stopRequested is checked
        // every 250 ms, and an Error shows an alert without leaving the loop.
        while (!stopRequested) {
            try {
                if (this.running && playing) {
                	frameIndex = (frameIndex + 1) % LoadingCanvas.preloadFrames.length;
                	repaint();
                }
                Thread.sleep(250L);
            } catch (Exception e) {
            } catch (Error e) {
            	midlet.addAlert("Error", e.getMessage(), 0);
            }
        }
    }
}
