/*
 * A caller records a request with requestMenu or requestPage, and wake() then lets the waiting run
 * loop build the matching URL and fetch it over HTTP. The response body goes to XmlParser, which
 * calls back into startElement, characters and endElement on this same thread. These callbacks
 * build menu, page, item, content, action and comment objects, tracking the enclosing element in
 * state and the current text element in tag. Finished menus and pages are stored in
 * midlet.topicCache, and comment lists are handed to midlet.addComments. cancel() may be called
 * from another thread to close the open connection and stream.
 */
package unnamed;

import com.moderati.j2me.FakerMidlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Worker thread that sleeps until wake(). It then fetches either a menu or a comment page,
 * depending on the last request. The XML callbacks below store the results in the midlet's caches.
 */
public class ContentLoader extends Thread implements XmlHandler
{
	private boolean			running;
	/**
	 * Set by cancel() and cleared by wake(). It stops the menu URL loop and suppresses error
	 * alerts.
	 */
	private boolean			stopRequested;
	/**
	 * True only when at least one menu id was added to the URL, so a request with nothing missing
	 * makes no connection.
	 */
	private boolean			pending;

	public FakerMidlet			midlet;
	public boolean				started;
	public boolean				busy;

	private String				url;
	private HttpConnection		connection;
	public OutputStream		output = null;
	private MenuData			menuRequest;
	
	
	private MenuData			currentMenu;
	private MenuEntry			currentPage;
	private ItemData			currentItem;
	private Record			currentContent;

	/**
	 * tag marks the text element being read (6 to 18, or -1 for unknown), and state marks the
	 * enclosing container (1 to 5, 16, or -1).
	 */
	private int				tag;
	private int			state;
	private String				message;
	private StringQuadA		currentAction;
	private boolean			success;
	private InputStream		input;

	private XmlParser			parser;
	private String				key;
	
	private Vector			comments;
	private String				pageId;
	/**
	 * Chooses the URL builder in run(), and in fetch decides whether failures raise an alert.
	 */
	private int mode;
	private StringQuadC		currentComment;
	private String				userId;

	public ContentLoader(FakerMidlet midlet)
	{
		super();

		this.midlet			= midlet;
		running				= true;
		started				= false;
		// Runs at the lowest priority so loading yields to the UI thread.
		this.setPriority(Thread.MIN_PRIORITY);

		state				= 0;
		tag					= 0;
		parser				= new XmlParser(this);
	}

	public void requestMenu(String uid, MenuData request)
	{
		// The request methods only record what to fetch; wake() starts it. Mode 0 means a menu,
		// mode 1 means comments.
		menuRequest	= request;
		userId = uid;
		mode = 0;
	}
	public void requestPage(String uid, String pid)
	{
		pageId = pid;
		userId = uid;
		mode = 1;
	}

	
	/**
	 * The monitor is held while a fetch runs, so wake() blocks until the loop is back in wait().
	 * A notify sent before run() first waits is lost.
	 */
	public synchronized void run()
	{
		try
		{
			started = true;
			while (running)
			{
				// Sleeps until wake() calls notify; an interrupt just falls through to the running
				// check.
				try			{ this.wait(); }
				catch (InterruptedException e)	{ ; }
	
				if (!running)
					break;
					
				// Each wake handles one request, chosen by the mode set by the last request call.
				if(mode == 0)
				buildMenuUrl();
				else
					buildCommentUrl();
			}
		}
		catch (Exception ex)
		{
			// An exception or error escaping the loop ends the thread after one alert, and later
			// wake() calls then have nothing waiting to serve.
			midlet.addAlert("Loader Error", ex.getMessage(), 4);
		}
		catch (Error ex)
		{
			midlet.addAlert("Runtime Error", ex.getMessage(), 4);
		}
	}

	public synchronized void wake()
	{
		stopRequested	= false;
		notify();
	}

	public void cancel()
	{
		try
		{
			stopRequested = true;
			if (connection != null)
				connection.close();
			if (input != null)
				input.close();
		}
		catch (Exception ex)		{ ; }
	}

	private void buildMenuUrl()
	{
		busy  		= true;

		pending	= false;

		// Builds a URL listing the item ids not yet cached. For example, uncached type-"1" items
		// with ids 3 and 5 give "?aid=11&mid=3-5&uid=" followed by the user id.
		int c		= menuRequest.items.size();

		StringBuffer	sb	= new StringBuffer(FakerMidlet.baseUrl);
		sb.append("?aid=11&mid=");

		boolean first		= true;
		ItemData current		= null;

		for (int i=0; i<c; i++)
		{
			if (stopRequested)
				break;

			current	= (ItemData)menuRequest.items.elementAt(i);
			key		= new StringBuffer().append("m").append(current.itemId).toString();

			// Only type-"1" items whose "m"+id key is missing from topicCache are requested, and
			// the id "8" is always skipped.
			if (current.itemType.equals("1") && !midlet.topicCache.containsKey(key) && !current.itemId.equals("8"))
			{
				pending	= true;

				if (first)
				{
					sb.append(current.itemId);
					first	= false;
				}
				else
					sb.append("-").append(current.itemId);
			}
			
			current	= null;
			key	= null;
		}

		// The uid is appended even when no ids were added.
		sb.append(new StringBuffer().append("&uid=").append(userId).toString());
		url	= sb.toString();
		sb	= null;

		if (pending)
			fetch();
	}

	private void buildCommentUrl()
	{
		busy	= true;
		// The offset comes from midlet.currentStory.offset, so each call fetches the comments from
		// that position.
		url	= new StringBuffer().append(FakerMidlet.baseUrl).append("?aid=16&uid=").append(userId).append("&pid=").append(pageId).append("&l=").append(5).append("&o=").append(midlet.currentStory.offset).toString();
		fetch();
	}

	/**
	 * Non-200 responses are dropped silently. On 200 the parser runs to completion on this thread
	 * before the finally block closes everything.
	 */
	public void fetch()
	{
		try
		{	// open HTTP connection
			connection		= (HttpConnection)Connector.open(url);
			
			// The token header is sent only when a token has been set.
			if(FakerMidlet.token != null)
			connection.setRequestProperty("token", FakerMidlet.token);
			int responseCode = connection.getResponseCode();

			if (responseCode == HttpConnection.HTTP_OK)
			{
				// get an input stream
				input = connection.openInputStream();
				
				// parse it
				parser.parse(input);
			}
		}
		catch (IOException e)
		{
			// Only a comment fetch that was not cancelled raises an alert; menu fetch failures are
			// silent.
			if (mode == 1 && !stopRequested)
				midlet.addAlert("Loader Error", e.getMessage(), 4);
		}
		catch (Exception e)
		{
			// A failed page of comments is reported; a cancel or a failed prefetch of menus is
			// swallowed. busy is cleared in the finally block.
			if (mode == 1 && !stopRequested)
				midlet.addAlert("Loader Error", e.getMessage(), 4);
		}
		finally
		{
			try
			{
				// connection and input keep their closed objects after this; the next fetch opens
				// new ones.
				if (connection != null)
					connection.close();
				if (input != null)
					input.close();
				
				busy = false;
			}
			catch (IOException e)		{ ; }
		}
	}

	public void startElement(String rawName, Hashtable attributes)
	{
		try
		{
			// Container elements create a fresh object and set state but leave tag alone; leaf
			// elements set only tag.
			if (rawName.equals("menu"))
			{
				currentMenu				= new MenuData();
				this.state = 1;
			}
			else if (rawName.equals("page"))
			{
				currentPage	= new MenuEntry();
				this.state = 2;
			}
			else if (rawName.equals("item"))
			{
				currentItem				= new ItemData();
				this.state = 3;
			}
			else if (rawName.equals("result"))
			{
				String result	= (String)attributes.get("result");
				// success is true only when the result attribute is exactly "0"; a missing
				// attribute counts as failure.
				if (result != null && "0".equals(result))
					success					= true;
				else
					success					= false;
			}
			else if (rawName.equals("content"))
			{
				this.state = 4;
				currentContent		= new Record();
			}
			else if (rawName.equals("action"))
			{
				this.state = 5;
				currentAction			= new StringQuadA();
			}
			else if (rawName.equals("id"))
				this.tag = 6;
			else if (rawName.equals("title"))
				this.tag = 7;
			else if (rawName.equals("type"))
				this.tag = 8;
			else if (rawName.equals("text"))
				this.tag = 9;
			else if (rawName.equals("message"))
				this.tag = 10;

			else if (rawName.equals("pgcmts"))
			{
				// A new comments vector is started for each pgcmts element, and state -1 turns off
				// the id and title handling.
				comments	= new Vector(10);
				this.state = -1;
			}
			else if (rawName.equals("usercomment"))
			{
				this.currentComment	= new StringQuadC();
				this.state = 16;
			}
			else if (rawName.equals("comment"))
				this.tag = 15;
			else if (rawName.equals("username"))
				this.tag = 17;
			else if (rawName.equals("date"))
				this.tag = 18;

			else
				this.tag = -1;
		}
		catch (Exception ex)		{ ; }
	}

	public void characters(String ch)
	{
		try
		{
			// Whitespace-only text is skipped. &amp; is decoded last, so "&amp;lt;" becomes
			// "&lt;", not "<".
			if (ch.trim().equals(""))
				return;

			ch = TextUtil.replaceAll(ch, "&lt;", "<");
			ch = TextUtil.replaceAll(ch, "&gt;", ">");
			ch = TextUtil.replaceAll(ch, "&amp;", "&");

			// tag chooses the field and state chooses the object. Fields guarded by a null check
			// keep their first value, while the others are overwritten by later text runs.
			switch (this.tag)
			{
				case 6:
				{
					if (this.state == 1 && currentMenu.id == null)
						currentMenu.id = ch;
					else if (this.state == 2 && currentPage.id == null)
						currentPage.id = ch;
					else if (this.state == 3 && currentItem.itemId == null)
						currentItem.itemId = ch;
					else if (this.state == 4 && currentContent.id == null)
						currentContent.id = ch;
					else if (this.state == 5 && currentAction.id == null)
						currentAction.id = ch;
					else if (this.state == 16 && currentComment.id == null)
						currentComment.id = ch;
					else
						break;
				}
				// an assigned id also goes through the title handling below
				case 7:
				{
					if (this.state == 1)
						currentMenu.title = ch;
					else if (this.state == 2 && currentPage.title == null)
						currentPage.title = ch;
					else if (this.state == 3)
						currentItem.itemTitle = ch;
					else if (this.state == 4 && currentContent.title == null)
						currentContent.title = ch;
					else if (this.state == 5 && currentAction.title == null)
						currentAction.title = ch;
					break;
				}
				case 8:
				{
					if (this.state == 3 && currentItem.itemType == null)
						currentItem.itemType = ch;
					break;
				}
				case 9:
				{
					if (this.state == 4)
						currentContent.text = ch;
					break;
				}
				case 10:
				{
					// message is taken in any state.
					this.message 		= ch;
					break;
				}

				case 15:
				{
					// The comment fields are written whenever the tag matches; text arriving
					// before a usercomment element throws and is swallowed.
					currentComment.comment 	= ch;
					break;
				}
				case 17:
				{
					currentComment.userName 	= ch;
					break;
				}
				case 18:
				{
					currentComment.date	 	= ch;
					break;
				}
			}
		}
		catch (Exception ex)		{ ; }
	}

	public void endElement(String rawName)
	{
		try
		{
			if (rawName.equals("menu"))
			{
				if (currentMenu != null)
				{
					// Menus are cached under "m" plus the menu id, the same key buildMenuUrl
					// checks.
					key = new StringBuffer().append("m").append(currentMenu.id).toString();
					if (!midlet.topicCache.containsKey(key))
					{
						// The menu's category is the id of midlet.currentTopics at the moment
						// parsing ends.
						currentMenu.category = midlet.currentTopics.id;

						midlet.topicCache.put(key, currentMenu);

						// currentMenu is cleared only when it was newly stored; a menu already
						// cached is kept and not replaced.
						currentMenu = null;
					}

					key = null;
				}
			}
			else if (rawName.equals("page"))
			{
				// Pages are keyed "p" plus the page's id.
				if (!midlet.topicCache.containsKey(new StringBuffer().append("p").append(currentPage.id).toString()))
					midlet.topicCache.put(new StringBuffer().append("p").append(currentPage.id).toString(), currentPage);
			}
			else if (rawName.equals("item"))
			{
				// Items are added to the menu being built, so an item element outside a menu
				// throws and is swallowed.
				currentMenu.items.addElement(currentItem);
				currentItem	= null;
			}
			else if (rawName.equals("content"))
			{
				currentPage.contents.addElement(currentContent);
			}
			else if (rawName.equals("action"))
				currentContent.actions.addElement(currentAction);
				
			else if (rawName.equals("usercomment"))
			{
				comments.addElement(currentComment);
			}
			else if (rawName.equals("pgcmts"))
			{
				// The whole list of comments is handed over at once when pgcmts ends.
				midlet.addComments(comments);
			}
		}
		catch (Exception ex)		{ ; }
	}
}
