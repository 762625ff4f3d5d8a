/*
 * Downloads an XML document over HTTP on a worker thread and turns it into model objects for a
 * ContentListener. run blocks until wake, then fetch checks the HTTP status and feeds the body to
 * XmlParser, which calls back startElement, characters and endElement. startElement records the
 * open holder (currentSection) and the field that upcoming text fills (currentTag), characters
 * stores the text, and endElement attaches the finished holder to its parent or passes it to the
 * listener. Once cancelled is set, every callback returns at once.
 */
package unnamed;

import com.moderati.j2me.FakerMidlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Worker thread that waits in run() until wake(), fetches url and parses the reply as XML. Results
 * and errors go to listener via addAlert, with type 4 or 5.
 */
public class NetworkThread extends Thread implements XmlHandler
{
	public ContentListener listener;
	/**
	 * running ends the run loop once false, cancelled is cleared at the start of each fetch, and
	 * started turns true when run begins.
	 */
	public boolean running, cancelled, started;
	private String url;
	private HttpConnection connection;
	private MenuData menu;
	private MenuEntry page;
	private ItemData item;
	private Record content;
	/**
	 * Code of the leaf element whose text arrives next, such as 6 for id or 7 for title; -1 for
	 * any unrecognised element.
	 */
	private int currentTag;
	/**
	 * Code of the enclosing holder, such as 1 menu, 2 page, 3 item, 4 content, 43 result; it picks
	 * which object a shared tag like id fills.
	 */
	private int currentSection;
	private String message, uniqueId;
	private StringQuadA action;
	private NameValue related;
	private AccountInfo user;
	private StringQuadB call;
	private AnswerOption answer;
	private String result, wmText;
	private Group quiz;
	private ActionResponse fauxCalls;
	/**
	 * resultIds collects sname text seen inside a result and is cleared at each fetch.
	 */
	private Vector comments, resultIds;
	private StringQuadC userComment;
	public InputStream input;
	/**
	 * Set on the first 200 response; after that an HTTP code above 400 gets the type-4 alert
	 * instead of the type-5 one.
	 */
	private boolean warned;
	
	public NetworkThread(ContentListener listener, String url)
	{
		this.listener = listener;
		this.running = true;
		this.started = false;
		this.url = url;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	/**
	 * The monitor is held for the thread's lifetime, but wait releases it so wake can notify; each
	 * notify leads to at most one fetch.
	 */
	public synchronized void run()
	{
		this.started = true;
		while (this.running)
		{
			try
			{
				this.wait();
			}
			catch (InterruptedException ex)
			{
			}
			// A notify or interrupt that arrives after running is cleared ends the loop without
			// fetching.
			if (this.running)
			{
				this.fetch();
			}
		}
	}
	
	/**
	 * Because run holds the monitor while fetching, a wake during a fetch blocks until run is
	 * waiting again; a wake before run first waits finds no waiter and has no effect.
	 */
	public synchronized void wake()
	{
		this.notify();
	}
	
	public void fetch()
	{
		// Each fetch starts uncancelled and with no saved result ids.
		this.cancelled = false;
		this.resultIds = null;
		try
		{
			this.connection = (HttpConnection) Connector.open(this.url);
			// The token header is sent only when a non-empty token is set.
			if (FakerMidlet.token != null && !"".equals(FakerMidlet.token))
			{
				this.connection.setRequestProperty("token", FakerMidlet.token);
			}

            if (FakerMidlet.firstRun)
            {
                SplashCanvas.loadingProgress = 20;
            }
			// Both progress indicators move to 20 once the connection object exists, the splash
			// one only on first run.
			LoadingCanvas.progress = 20;
			int responseCode = this.connection.getResponseCode();
			// For a non-200 status, a code above 400 gives the type-5 alert only while warned is
			// false; every other non-200 code gives the type-4 alert.
			if (responseCode != HttpConnection.HTTP_OK)
			{
				if (this.connection.getResponseCode() > 400 && !this.warned)
				{
                    this.listener.addAlert("Network error", "Oops! We're experiencing a temporary problem. Please exit Faker and try starting again. If you need help, please email help@helpdesk.example Please exit and try again.", 5);
				}
				else
				{
					this.listener.addAlert("Parser error", "Oops, we can't find that file. Please try again or contact help@helpdesk.example", 4);
				}
			}
			else if (this.cancelled)
			{
                this.listener.addAlert("", "Connection was canceled!", 4);
			}
			else
			{
				if (!this.warned)
				{
					this.warned = true;
				}
				XmlParser parser = new XmlParser(this);
				this.input = this.connection.openInputStream();
				// Cancellation is checked again after opening the stream and after parsing, and
				// each case gives the same type-4 alert.
				if (this.cancelled)
				{
					this.listener.addAlert("", "Connection was canceled!", 4);
				}
				else
				{
					parser.parse(this.input);
					if (this.cancelled)
					{
						this.listener.addAlert("", "Connection was canceled!", 4);
					}
				}
			}
			
		}
		catch (IOException ioException)
		{
			// An I/O failure after a cancel is reported as a cancellation. Otherwise a home-screen
			// selection of index 3 or more gives a type-4 alert, and a lower one gives type 5 with
			// an exit prompt.
			if (this.cancelled)
			{
                this.listener.addAlert("", "Connection was canceled!", 4);
			}
			else
			{
				if (FakerMidlet.homeScreen != null && ((SelectionList) FakerMidlet.homeScreen).getSelectedIndex() >= 3)
				{
                    this.listener.addAlert("Network error", "Oops! Your data service isn't working. Maybe you don't have a data plan, or you're out of the service area? Double check to make sure your phone & data service are working properly.", 4);
				}
				else
				{
					this.listener.addAlert("Network error", "Oops! Your data service isn't working. Maybe you don't have a data plan, or you're out of the service area? Double check to make sure your phone & data service are working properly. Please exit and try again.", 5);
				}
			}
		}
		catch (SecurityException ex)
		{
            // Refused network permission gives a type-5 alert; Java requires this catch to stay
            // ahead of the broader Exception catch.
            this.listener.addAlert("Error", "Oops, you chose not to allow network access. Faker needs wireless network access to update the information. Please change your settings, or Faker won't work.", 5);
        }
		catch (Exception ex)
		{
            this.listener.addAlert("Parser Error", ex.getMessage(), 4);
        }
		catch (Error ex)
		{
            // Errors such as running out of memory are reported, then a garbage collection is
            // requested.
            this.listener.addAlert("Parser Error", ex.toString(), 4);
            System.gc();
		}
		finally
		{
			// The connection and stream are closed whatever happened, and failures while closing
			// are ignored.
			try
			{
				if (this.connection != null)
				{
					this.connection.close();
				}
				if (this.input != null)
				{
					this.input.close();
				}
			}
			catch (IOException ex)
			{
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	public void startElement(String nodename, Hashtable attributes)
	{
		// Container elements create a fresh holder and set currentSection, while leaf elements
		// only set currentTag.
		if (this.cancelled)
		{
			return;
		}
		try
		{
			
			if (nodename.equals("menu"))
			{
                this.menu = new MenuData();
				this.currentSection = 1;
			}
			else if (nodename.equals("page"))
			{
                this.page = new MenuEntry();
				this.currentSection = 2;
			}
			else if (nodename.equals("item"))
			{
				this.item = new ItemData();
				this.currentSection = 3;
			}
			else if (nodename.equals("result"))
			{
				this.currentSection = 43;
                // result takes its outcome code from the result attribute rather than from its
                // text.
                this.result = (String) attributes.get("result");
			}
			else if (nodename.equals("content"))
			{
				this.currentSection = 4;
				this.content = new Record();
			}
			else if (nodename.equals("action"))
			{
				this.currentSection = 5;
				this.action = new StringQuadA();
			}
			else if (nodename.equals("related"))
			{
				this.currentSection = 14;
				this.related = new NameValue();
			}
			else if (nodename.equals("id"))
			{
				this.currentTag = 6;
			}
			else if (nodename.equals("title"))
			{
				this.currentTag = 7;
			}
			else if (nodename.equals("type"))
			{
				this.currentTag = 8;
			}
			else if (nodename.equals("text"))
			{
				this.currentTag = 9;
			}
			else if (nodename.equals("message"))
			{
				this.currentTag = 10;
			}
			else if (nodename.equals("uniqueid"))
			{
				this.currentTag = 11;
			}
			else if (nodename.equals("headline"))
			{
				this.currentTag = 12;
			}
			else if (nodename.equals("rating"))
			{
				this.currentTag = 13;
			}
			else if (nodename.equals("pgcmts"))
			{
                this.comments = new Vector(10);
                // pgcmts starts a new comment list, and section -1 means no holder is picked for
                // shared tags until usercomment sets 16.
                this.currentSection = -1;
			}
			else if (nodename.equals("usercomment"))
			{
				this.userComment = new StringQuadC();
				this.currentSection = 16;
			}
			else if (nodename.equals("comment"))
			{
				this.currentTag = 15;
			}
			else if (nodename.equals("username"))
			{
				this.currentTag = 17;
			}
            else if (nodename.equals("date"))
            {
                this.currentTag = 18;
            }
			else if (nodename.equals("user"))
			{
				this.currentSection = 19;
				this.user = new AccountInfo();
			}
			else if (nodename.equals("accounttype"))
			{
				this.currentTag = 20;
			}
			else if (nodename.equals("credits"))
			{
				this.currentTag = 21;
			}
			else if (nodename.equals("billingdate"))
			{
				this.currentTag = 22;
			}
			else if (nodename.equals("phonenumber"))
			{
				this.currentTag = 23;
			}
			else if (nodename.equals("calls"))
			{
				this.currentSection = 24;
				this.call = new StringQuadB();
			}
			else if (nodename.equals("callid"))
			{
				this.currentTag = 25;
			}
			else if (nodename.equals("date"))
			{
				this.currentTag = 26;
			}
			else if (nodename.equals("status"))
			{
				this.currentTag = 27;
			}
			else if (nodename.equals("contentid"))
			{
				this.currentTag = 28;
			}
			else if (nodename.equals("wm"))
			{
				this.currentTag = 30;
			}
			else if (nodename.equals("fauxcalls"))
			{
				this.currentTag = 31;
			}
			else if (nodename.equals("token"))
			{
				this.currentTag = 32;
			}
			else if (nodename.equals("answer"))
			{
				this.answer = new AnswerOption();
				this.currentSection = 33;
			}
			else if (nodename.equals("quiz"))
			{
				this.quiz = new Group();
				this.currentSection = 34;
			}
			else if (nodename.equals("reply"))
			{
				this.currentTag = 35;
			}
			else if (nodename.equals("percent"))
			{
				this.currentTag = 36;
			}
			else if (nodename.equals("tz"))
			{
				this.currentTag = 37;
			}
			else if (nodename.equals("myfauxcalls"))
			{
                // myfauxcalls creates its holder without changing currentSection; its
                // fauxcallname, fauxcallcredits and fauxcallstatus children fill it.
                this.fauxCalls = new ActionResponse();
				this.currentTag = 38;
			}
            else if (nodename.equals("fauxcallname")) {
                this.currentTag = 39;
            }
            else if (nodename.equals("fauxcallcredits")) {
                this.currentTag = 40;
            }
            else if (nodename.equals("fauxcallstatus")) {
                this.currentTag = 41;
            }
            else if (nodename.equals("sname"))
			{
				this.currentTag = 42;
			}
			else if (nodename.equals("url"))
			{
				this.currentTag = 44;
			}
			else if (nodename.equals("motd"))
			{
				this.currentTag = 45;
			}
			else
			{
				// An unknown element gets tag -1, so its text is dropped by the default case in
				// characters.
				this.currentTag = -1;
			}
		}
        catch (Exception ex)
        {
            this.listener.addAlert("Parser error", ex.getMessage(), 4);
        }
	}
	
	public void characters(String text)
	{
		if (this.cancelled)
		{
			return;
		}
		// unescape the XML entities
		text = TextUtil.replaceAll(text, "&lt;", "<");
		// Only three entities are decoded, and &amp; goes last so that &amp;lt; becomes &lt;
		// rather than <.
		text = TextUtil.replaceAll(text, "&gt;", ">");
		text = TextUtil.replaceAll(text, "&amp;", "&");
		try
		{
			// Whitespace-only text is ignored, so indentation between tags never overwrites a
			// field.
			if (!text.trim().equals(""))
			{
				switch (this.currentTag)
				{
					case 6:
						// The enclosing section picks the holder for id, and the null check keeps
						// only the first id text seen for that holder.
						if (this.currentSection == 1)
						{
							if (this.menu.id == null)
							{
								this.menu.id = text;
							}
						}
						else if (this.currentSection == 2)
						{
							if (this.page.id == null)
							{
								this.page.id = text;
							}
						}
						else if (this.currentSection == 3)
						{
							if (this.item.itemId == null)
							{
								this.item.itemId = text;
							}
						}
						else if (this.currentSection == 4)
						{
							if (this.content.id == null)
							{
								this.content.id = text;
							}
						}
						else if (this.currentSection == 5)
						{
							if (this.action.id == null)
							{
								this.action.id = text;
								// Action ids 5 and 3 also flag the owning page.
								if (this.action.id != null && this.action.id.equals("5"))
								{
									this.page.hasAction5 = true;
								}
								else if (this.action.id != null && this.action.id.equals("3"))
								{
									this.page.hasAction3 = true;
								}
							}
						}
						else if (this.currentSection == 14)
						{
							if (this.related.id == null)
							{
								this.related.id = text;
								// A related id also marks the page as having related items.
								this.page.hasRelated = true;
							}
						}
						else if (this.currentSection == 16)
						{
							if (this.userComment.id == null)
							{
								this.userComment.id = text;
							}
						}
						else if (this.currentSection == 19)
						{
							if (this.user.id == null)
							{
								this.user.id = text;
							}
						}
						else if (this.currentSection == 33)
						{
							if (this.answer.id == null)
							{
								this.answer.id = text;
							}
						}
						
						break;
					case 7:
						if (this.currentSection == 1)
						{
							if (this.menu.title == null)
							{
								this.menu.title = text;
							}
						}
						else if (this.currentSection == 2)
						{
							if (this.page.title == null)
							{
								this.page.title = text;
							}
						}
						else if (this.currentSection == 3)
						{
							if (this.item.itemTitle == null)
							{
								this.item.itemTitle = text;
							}
						}
						else if (this.currentSection == 4)
						{
							if (this.content.title == null)
							{
								this.content.title = text;
							}
						}
						else if (this.currentSection == 5)
						{
							if (this.action.title == null)
							{
								this.action.title = text;
							}
						}
						else if (this.currentSection == 14 && this.related.title == null)
						{
							this.related.title = text;
						}
						break;
					case 8:
						if (this.currentSection == 3)
						{
							if(this.item.itemType == null)
							{
								this.item.itemType = text;
							}
						}
						else if (this.currentSection == 4)
						{
							if(this.content.type == null)
							{
								this.content.type = text;
							}
						}
						else if (this.currentSection == 5)
						{
							if (this.action.type == null)
							{
								this.action.type = text;
							}
						}
						break;
					case 9:
						// text has no null guard, so a later text element in the same holder
						// replaces the earlier one.
						if (this.currentSection == 4)
						{
							this.content.text = text;
						}
						else if (this.currentSection == 33)
						{
							this.answer.text = text;
						}
						else if (this.currentSection == 34)
						{
							this.quiz.text = text;
						}
						break;
					case 10:
						this.message = text;
						break;
					case 11:
						this.uniqueId = text;
						break;
					case 12:
						// headline fills the page title only when no title came first.
						if (this.currentSection == 2 && this.page.title == null)
						{
							this.page.title = text;
						}
						break;
					case 13:
						if (this.currentSection == 4 && this.content.rating == null)
						{
							this.content.rating = text;
						}
						break;
					case 15:
                        this.userComment.comment = text;
						break;
					case 17:
						// username goes to the user inside a user section and to the current
						// comment anywhere else.
						if (this.currentSection == 19)
						{
							this.user.userName = text;
						}
						else
						{
							this.userComment.userName = text;
						}
						break;
					case 18:
						// date goes to the comment inside a usercomment section and to the current
						// call anywhere else.
						if (this.currentSection == 16)
						{
							this.userComment.date = text;
						}
						else
						{
							this.call.date = text;
						}
						break;
					case 20:
						if (this.currentSection == 19)
						{
							if (this.user.accountType == null)
							{
								this.user.accountType = text;
							}
						}
						break;
					case 21:
						this.user.credits = text;
						break;
					case 22:
						this.user.billingDate = text;
						break;
					case 23:
						// phonenumber and callid are skipped when their holder is null; other
						// cases use their holder directly, and a null one throws and is reported
						// as a parser alert.
						if (this.user != null)
						{
							this.user.phoneNumber = text;
						}
						break;
					case 25:
						if(this.call != null)
						{
							this.call.callId = text;
						}
						break;
					case 26:
						this.call.date = text;
						break;
					case 27:
						this.call.status = text;
						break;
					case 28:
						this.call.contentId = text;
						break;
					case 30:
						this.wmText = text;
						break;
					case 31:
						this.user.fauxCalls = text;
						break;
					case 32:
                        this.listener.setToken(text);
						break;
					case 35:
						this.quiz.reply = text;
						break;
					case 36:
						// Each percent element appends, so percents keep document order.
						this.quiz.percents.addElement(text);
						break;
					case 37:
						this.user.timeZone = text;
						break;
                    case 39:
                        this.fauxCalls.names.addElement(text);
                        break;
                    case 40:
                       this.fauxCalls.credits = text;
                        break;
                    case 41:
                        this.fauxCalls.status = text;
                        break;
                    case 42:
						// An sname inside a result collects the ids later passed to addSavedNames;
						// anywhere else it adds to the user's snames.
						if (this.currentSection == 43)
						{
							// The list is created lazily here and cleared at the start of each
							// fetch.
							if (this.resultIds == null)
							{
								this.resultIds = new Vector();
							}
							this.resultIds.addElement(text);
						}
						else
						{
							if (this.user.snames == null)
							{
								this.user.snames = new Vector();
							}
							this.user.snames.addElement(text);
						}
						break;
					case 44:
						if (this.currentSection == 4)
						{
							this.content.url = text;
						}
						break;
					case 45:
                        this.listener.setMotd(text);
						break;
					default:
						break;
				}
			}
		}
        catch (Exception ex)
        {
            // A failure while storing text is reported, and parsing goes on with the next event.
            this.listener.addAlert("Parser error", ex.getMessage(), 4);
        }
	}
	
	/**
	 * Closing tags commit the built holder to its parent or to listener. Exceptions here are
	 * reported and parsing continues with the next event.
	 */
	public void endElement(String name)
	{
		if (this.cancelled)
		{
			return;
		}
		try
		{
			if (name.equals("menu"))
			{
                this.listener.addMenu(this.menu);
				// Ending a menu only clears the section; the menu object stays referenced, and
				// later items still go to it until a new menu starts.
				this.currentSection = -1;
			}
			else if (name.equals("page"))
			{
                this.listener.addPage(this.page);
				// The page reference is dropped once handed to the listener, so text for a
				// page-only field after this point fails and is reported.
				this.page = null;
				this.currentSection = -1;
			}
			else if (name.equals("result"))
			{
				// A missing message defaults to "Successful". message is cleared once used, so a
				// later result without one does not reuse the previous text.
				if (this.message == null)
				{
					this.message = "Successful";
				}
                this.listener.addResult(this.result, this.message);
				this.message = null;
				// Saved names are forwarded only for result "1" that carried sname ids.
				if (this.result != null && "1".equals(this.result) && this.resultIds != null)
				{
                    this.listener.addSavedNames(this.resultIds);
				}
			}
			else if (name.equals("item"))
			{
				this.menu.items.addElement(this.item);
				this.item = null;
			}
			else if (name.equals("content"))
			{
				this.page.contents.addElement(this.content);
				this.content = null;
			}
			else if (name.equals("action"))
			{
				// Actions 17 and 16 only flag the page. Any other action is added to the current
				// content, except action 1 under content type 2, which is dropped. An action with
				// no id throws here and is reported.
				if (this.action.id.equals("17"))
				{
					this.page.hasAction17 = true;
				}
				else if (this.action.id.equals("16"))
				{
					this.page.hasAction16 = true;
					this.action = null;
				}
				else
				{
					if (this.content.type.equals("2") && this.action.id.equals("1"))
					{
						return;
					}
					this.content.actions.addElement(this.action);
				}
			}
			else if (name.equals("uniqueid"))
			{
                this.listener.setUserId(this.uniqueId);
			}
			else if (name.equals("related"))
			{
				// Each closing related adds the current related holder to the page.
				this.page.relatedItems.addElement(this.related);
			}
			else if (name.equals("calls"))
			{
				this.user.calls.addElement(this.call);
				this.call = null;
			}
			else if (name.equals("user"))
			{
                this.listener.addAccount(this.user);
				this.user = null;
			}
			else if (name.equals("wm"))
			{
                // The welcome text is cleared after handing over, so a later wm element starts
                // fresh.
                this.listener.setWelcome(this.wmText);
				this.wmText = null;
			}
			else if (name.equals("answer"))
			{
				// The answers list is created on the first answer of a content.
				if (this.content.answers == null)
				{
					this.content.answers = new Vector();
				}
				this.content.answers.addElement(this.answer);
				this.answer = null;
			}
			else if (name.equals("quiz"))
			{
                // The quiz is passed on as built; the next quiz element creates a new one.
                this.listener.addQuiz(this.quiz);
			}
            else if (name.equals("myfauxcalls"))
            {
                this.listener.addFauxCalls(this.fauxCalls);
            }
			else if (name.equals("usercomment"))
			{
				// comments must already exist from an enclosing pgcmts, otherwise the add fails and
				// is reported.
				this.comments.addElement(this.userComment);
			}
			else if (name.equals("pgcmts"))
			{
                // The whole comment list goes to the listener once its pgcmts closes.
                this.listener.addComments(this.comments);
            }
		}
		catch (Exception ex)
        {
            this.listener.addAlert("Parser error", ex.getMessage(), 4);
        }
	}
}
