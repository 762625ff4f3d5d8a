/*
 * Builds the client's screens from server replies. startApp starts the splash, the loader and the
 * network thread and sends the first query. Each later command becomes a query string through send
 * or askLoader. Replies arrive as ContentListener calls, which cache menus in topicCache and show
 * a list, a tabbed page, a form or an alert. lastScreen, currentTopics, currentStory, pageScreen
 * and the actions table are the shared state that ties a command back to its content and decides
 * where Back goes.
 */
package com.moderati.j2me;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.AccountInfo;
import unnamed.ActionResponse;
import unnamed.AnswerOption;
import unnamed.BaseItem2;
import unnamed.CommandListener2;
import unnamed.ContentListener;
import unnamed.ContentLoader;
import unnamed.Form2;
import unnamed.Group;
import unnamed.IconItem;
import unnamed.ImageLoader;
import unnamed.ItemData;
import unnamed.LoadingCanvas;
import unnamed.MediaPreviewCanvas;
import unnamed.MenuData;
import unnamed.MenuEntry;
import unnamed.MenuListScreen;
import unnamed.NameValue;
import unnamed.NetworkThread;
import unnamed.RatingBar;
import unnamed.Record;
import unnamed.RepaintThread;
import unnamed.SelectionList;
import unnamed.SmsSender;
import unnamed.SplashCanvas;
import unnamed.StringQuadA;
import unnamed.StringQuadB;
import unnamed.StringQuadC;
import unnamed.TextFieldItem;

/**
 * The content client: browses menus and pages fetched from the content server and runs the
 * actions of their contents. Every reply comes back through the ContentListener callbacks, which
 * run on the worker threads and show a screen for it.
 */
public class FakerMidlet extends MIDlet implements ContentListener, CommandListener, CommandListener2 {

	public static String baseUrl;
	public static String token;
	/**
	 * True from startApp until the first menu arrives and becomes home.
	 */
	public static boolean firstRun;
	/** The home list, or null until the home menu has arrived. */
	public static Displayable homeScreen;

	public NetworkThread networkThread;
	/** "m" + id holds a MenuData, "p" + id a MenuEntry. */
	public Hashtable topicCache = new Hashtable();
	/**
	 * The menu whose list is showing: list selections index its items, and a menu arriving without
	 * a category takes its id as the parent.
	 */
	public MenuData currentTopics;
	/**
	 * The page shown last; Comments, More and the comment form read its id and offset.
	 */
	public MenuEntry currentStory;

	private Display display;
	private SplashCanvas splash;
	private LoadingCanvas loading;
	private ContentLoader contentLoader;
	private MediaPreviewCanvas preview;
	private String uid;
	private AccountInfo account;
	private MenuData homeMenu;
	private MenuListScreen pageScreen;
	private SelectionList answersList;
	/**
	 * Where Back goes from the latest info form; each info call replaces it.
	 */
	private Displayable infoBack;
	private String welcome, motd;
	private Alert resultAlert;
	/**
	 * The content whose answer list was opened; addQuiz labels the percentages from its answers.
	 */
	private Record quizContent;
	// The last screen shown by show(): never an alert, the splash, the loading screen or the preview.
	private Displayable lastScreen;
	// The form open from the page, its text field, and the content an SMS is about (null for a comment).
	private Form2 form;
	private TextFieldItem field;
	private Record smsContent;
	private boolean started;
	// Command -> {Record, StringQuadA}, {Record} (Answer) or {NameValue} (Open).
	private Hashtable actions = new Hashtable();

	private final Command exitCommand = new Command("Exit", Command.EXIT, 9);
	private final Command backCommand = new Command("Back", Command.BACK, 1);
	private final Command accountCommand = new Command("Account", Command.SCREEN, 2);
	private final Command callsCommand = new Command("My calls", Command.SCREEN, 3);
	private final Command commentsCommand = new Command("Comments", Command.SCREEN, 2);
	private final Command addCommentCommand = new Command("Add comment", Command.SCREEN, 3);
	private final Command moreCommand = new Command("More", Command.SCREEN, 2);
	private final Command sendCommand = new Command("Send", Command.OK, 1);

	protected void startApp() {
		// startApp runs again each time the app resumes from pause, so the setup below runs only
		// once.
		if (started) {
			return;
		}
		started = true;
		display = Display.getDisplay(this);
		ImageLoader.display = display;
		baseUrl = getAppProperty("Content-Server-URL");
		SmsSender.getInstance().midlet = this;
		new RepaintThread().start();
		splash = new SplashCanvas(display);
		display.setCurrent(splash);
		// Loads LoadingCanvas.preloadFrames, which every MediaPreviewCanvas draws.
		loading = new LoadingCanvas(this);
		// The loading screen stays idle until showLoading starts it.
		loading.running = false;
		contentLoader = new ContentLoader(this);
		contentLoader.start();
		networkThread = new NetworkThread(this, baseUrl);
		networkThread.start();
		firstRun = true;
		// The first query goes out while the splash is still showing, because send shows no
		// loading screen for aid=1.
		send("aid=1");
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (preview != null) {
			preview.release();
		}
	}

	public void showHome() {
		currentTopics = homeMenu;
		show(homeScreen);
	}

	public void returnToListScreen() {
		show(lastScreen);
	}

	private void show(Displayable d) {
		// Stops both animations and records the screen, so that addResult and addAlert return to
		// it.
		loading.running = false;
		splash.running = false;
		lastScreen = d;
		display.setCurrent(d);
	}

	/**
	 * The emulator only queues setCurrent(Displayable): the alert goes after what is queued before
	 * it, or that screen would cover it.
	 */
	private void showAlert(final Alert alert, final Displayable next) {
		display.callSerially(new Runnable() {
			public void run() {
				// With no next screen, the alert returns to whatever was current.
				if (next == null) {
					display.setCurrent(alert);
				} else {
					display.setCurrent(alert, next);
				}
			}
		});
	}

	private void showLoading() {
		// Progress restarts at 0 for each query, and the canvas is woken to animate.
		LoadingCanvas.progress = 0;
		loading.running = true;
		loading.wakeUp();
		display.setCurrent(loading);
	}

	/**
	 * Hands the query to the network thread. Its notify is lost unless the thread already waits,
	 * and Cancel may have installed a new thread that has not started yet.
	 */
	private void send(String query) {
		if (!"aid=1".equals(query)) {
			showLoading();
		}
		NetworkThread thread = networkThread;
		thread.setUrl(baseUrl + "?" + query);
		// Polls every 10 ms until the thread is running; the calling thread blocks meanwhile.
		while (!thread.started) {
			pause();
		}
		thread.wake();
	}

	/**
	 * Has the loader fetch the current menu's sub-menus (pageId null) or a page of comments.
	 */
	private void askLoader(MenuData menu, String pageId) {
		// The loader's previous request is cancelled before the new one is queued.
		contentLoader.cancel();
		if (pageId == null) {
			contentLoader.requestMenu(uid, menu);
		} else {
			contentLoader.requestPage(uid, pageId);
		}
		while (!contentLoader.started) {
			pause();
		}
		contentLoader.wake();
	}

	private static void pause() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
		}
	}

	private Form2 info(String title, Vector rows, Displayable back) {
		Form2 f = new Form2(title, null);
		for (int i = 0; i < rows.size(); i++) {
			String[] row = (String[]) rows.elementAt(i);
			f.append(new IconItem(row[0], row[1], null, null));
		}
		f.addCommand(backCommand);
		f.setCommandListener(this);
		// Only one Back target is kept, so a newer info form overrides the target of an older one.
		infoBack = back;
		return f;
	}

	private static void row(Vector rows, String label, String text) {
		rows.addElement(new String[] {label, text});
	}

	private static String enc(String s) {
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform's default encoding when UTF-8 is not supported.
			bytes = s.getBytes();
		}
		String hex = "0123456789ABCDEF";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xFF;
			// Percent-encodes the UTF-8 bytes and keeps only letters, digits and - _ . * as they
			// are: a space becomes %20, and é becomes its two bytes %C3%A9.
			if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9') || b == '-' || b == '_'
					|| b == '.' || b == '*') {
				sb.append((char) b);
			} else {
				// Writes the high nibble, then the low one: byte 0x20 gives '2' and then '0'.
				sb.append('%').append(hex.charAt(b >> 4)).append(hex.charAt(b & 15));
			}
		}
		return sb.toString();
	}

	private void showMenu(MenuData m) {
		currentTopics = m;
		SelectionList list;
		// The home list is built once and reused with its commands; every other menu gets a fresh
		// list each time.
		if (m == homeMenu && homeScreen != null) {
			list = (SelectionList) homeScreen;
		} else {
			list = new SelectionList(m.title, Choice.IMPLICIT, null);
			if (m == homeMenu) {
				list.addCommand(accountCommand);
				list.addCommand(callsCommand);
				list.addCommand(exitCommand);
				homeScreen = list;
			} else {
				list.addCommand(backCommand);
			}
			for (int i = 0; i < m.items.size(); i++) {
				list.appendItem(((ItemData) m.items.elementAt(i)).itemTitle, null, null);
			}
			list.setCommandListener(this);
		}
		show(list);
		// Every showing of a menu, including from Back, asks the loader for that menu's sub-menus.
		askLoader(m, null);
	}

	private void showPage(MenuEntry p) {
		currentStory = p;
		// Comments start from the first again whenever the page is shown.
		p.offset = 0;
		String[] labels = p.hasRelated ? new String[] {"Info", "Related"} : new String[] {"Info"};
		MenuListScreen s = new MenuListScreen(p.title, labels, new Image[0], null);
		s.setMidlet(this);
		// A fresh table is made for each page, so commands from an earlier page no longer resolve.
		actions = new Hashtable();
		for (int i = 0; i < p.contents.size(); i++) {
			Record c = (Record) p.contents.elementAt(i);
			IconItem row = new IconItem(c.title, c.text, null, null);
			s.setTabContent(0, row);
			row.setCommandListener(this);
			RatingBar bar = null;
			for (int j = 0; j < c.actions.size(); j++) {
				StringQuadA a = (StringQuadA) c.actions.elementAt(j);
				// Action 1 opens a media preview of the content's url, so it is left out when
				// there is no url.
				if ("1".equals(a.id) && c.url == null) {
					continue;
				}
				// Priority j + 1 keeps the actions in the order the content lists them.
				Command command = new Command(a.title, Command.ITEM, j + 1);
				actions.put(command, new Object[] {c, a});
				// All action 3 entries share one RatingBar, made on the first of them from the
				// content's rating. A missing or non-numeric rating starts at 0.
				if ("3".equals(a.id)) {
					if (bar == null) {
						bar = new RatingBar(null, parse(c.rating));
						bar.setCommandListener(this);
					}
					bar.addCommand(command);
				} else {
					row.addCommand(command);
				}
			}
			if (bar != null) {
				s.setTabContent(0, bar);
			}
			if (c.answers != null) {
				Command answer = new Command("Answer", Command.ITEM, 1);
				actions.put(answer, new Object[] {c});
				row.addCommand(answer);
			}
		}
		for (int i = 0; i < p.relatedItems.size(); i++) {
			NameValue r = (NameValue) p.relatedItems.elementAt(i);
			IconItem item = new IconItem(null, r.title, null, null);
			Command open = new Command("Open", Command.ITEM, 1);
			actions.put(open, new Object[] {r});
			// Open is the default command, so selecting a related item opens it.
			item.setDefaultCommand(open);
			item.setCommandListener(this);
			s.setTabContent(1, item);
		}
		s.addCommand(backCommand);
		if (p.hasAction16) {
			s.addCommand(commentsCommand);
		}
		if (p.hasAction17) {
			s.addCommand(addCommentCommand);
		}
		s.setCommandListener(this);
		pageScreen = s;
		show(s);
	}

	private static int parse(String number) {
		try {
			// A null string also throws NumberFormatException, which is a RuntimeException, so it
			// gives 0 as well.
			return Integer.parseInt(number);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private void openForm(String title, TextFieldItem input, Record about) {
		form = new Form2(title, null);
		field = input;
		// A non-null about makes Send an SMS about that content; null makes Send post a comment.
		smsContent = about;
		form.append(input);
		form.addCommand(sendCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		show(form);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			destroyApp(true);
			notifyDestroyed();
		} else if (c == SelectionList.SELECT_COMMAND && d == answersList) {
			AnswerOption answer = (AnswerOption) quizContent.answers.elementAt(answersList.getSelectedIndex());
			// The selected row's index picks the answer from quizContent, in the order appendItem
			// added the answers.
			send("aid=13&uid=" + uid + "&cid=" + quizContent.id + "&a=" + answer.id);
		} else if (c == SelectionList.SELECT_COMMAND) {
			ItemData i = (ItemData) currentTopics.items.elementAt(((SelectionList) d).getSelectedIndex());
			// Item type 1 is a sub-menu and any other type is a page; a cached copy is shown
			// without sending a query.
			if ("1".equals(i.itemType)) {
				MenuData cached = (MenuData) topicCache.get("m" + i.itemId);
				if (cached != null) {
					showMenu(cached);
				} else {
					send("aid=11&mid=" + i.itemId + "&uid=" + uid);
				}
			} else {
				MenuEntry cached = (MenuEntry) topicCache.get("p" + i.itemId);
				if (cached != null) {
					showPage(cached);
				} else {
					send("aid=12&uid=" + uid + "&pid=" + i.itemId);
				}
			}
		} else if (c == backCommand) {
			// Back goes from a page to its menu, from the form or answer list to the page, from
			// another list to the parent found through category, and from anything else to
			// infoBack.
			if (d == pageScreen) {
				showMenu(currentTopics);
			} else if (d == form || d == answersList) {
				show(pageScreen);
			} else if (d instanceof SelectionList) {
				MenuData parent = (MenuData) topicCache.get("m" + currentTopics.category);
				// The home menu goes through showHome, which reuses the home list.
				if (parent != null && parent != homeMenu) {
					showMenu(parent);
				} else {
					showHome();
				}
			} else {
				show(infoBack);
			}
		} else if (c == accountCommand) {
			send("aid=20&uid=" + uid);
		} else if (c == callsCommand) {
			send("aid=21&uid=" + uid);
		} else if (c == commentsCommand || c == moreCommand) {
			// Comments start at offset 0 and each More moves 5 on, giving 0, 5, 10, to match the
			// five-comment pages that addComments checks for.
			currentStory.offset = c == moreCommand ? currentStory.offset + 5 : 0;
			askLoader(null, currentStory.id);
		} else if (c == addCommentCommand) {
			openForm("Add comment", new TextFieldItem("Comment", "", 160, TextField.ANY, null), null);
		} else if (c == sendCommand && smsContent != null) {
			// The page first, so that a send error shows over it.
			show(pageScreen);
			// The first argument is the form's number field; the second is the content's title
			// followed by its url when it has one.
			SmsSender.getInstance().send(field.getText(),
					smsContent.title + (smsContent.url == null ? "" : " " + smsContent.url));
		} else if (c == sendCommand) {
			// enc keeps characters such as & and = in the comment from splitting the query string.
			send("aid=17&uid=" + uid + "&pid=" + currentStory.id + "&c=" + enc(field.getText()));
		}
	}

	public void commandAction(Command command, BaseItem2 item) {
		// Looks up what the command was created for; commands not in the table are ignored.
		Object[] target = (Object[]) actions.get(command);
		if (target == null) {
			return;
		}
		if (target[0] instanceof NameValue) {
			send("aid=12&uid=" + uid + "&pid=" + ((NameValue) target[0]).id);
			return;
		}
		Record c = (Record) target[0];
		// A one-element target is an Answer command, which opens a list of the content's answers.
		if (target.length == 1) {
			quizContent = c;
			answersList = new SelectionList(c.title, Choice.IMPLICIT, null);
			for (int i = 0; i < c.answers.size(); i++) {
				answersList.appendItem(((AnswerOption) c.answers.elementAt(i)).text, null, null);
			}
			answersList.addCommand(backCommand);
			answersList.setCommandListener(this);
			show(answersList);
			return;
		}
		String id = ((StringQuadA) target[1]).id;
		if ("1".equals(id)) {
			// Only one preview exists at a time, so the previous one is released first. It is
			// shown with setCurrent rather than show, so lastScreen stays the page.
			if (preview != null) {
				preview.release();
			}
			preview = new MediaPreviewCanvas(this);
			preview.setUrl(c.url);
			display.setCurrent(preview);
			preview.startPlayback();
		} else if ("3".equals(id)) {
			// Rating commands are only added to the RatingBar, so item is that bar, and its rating
			// is what gets sent.
			send("aid=3&uid=" + uid + "&cid=" + c.id + "&r=" + ((RatingBar) item).rating);
		} else if ("5".equals(id)) {
			openForm("Send to a friend", new TextFieldItem("Number", "", 20, TextField.PHONENUMBER, null), c);
		} else {
			// Any other action id is sent as the aid itself, together with the content's id.
			send("aid=" + id + "&uid=" + uid + "&cid=" + c.id);
		}
	}

	// ContentListener: these run on the network and loader threads.

	public void setToken(String t) {
		token = t;
	}

	public void setUserId(String u) {
		uid = u;
	}

	public void setWelcome(String w) {
		welcome = w;
	}

	public void setMotd(String m) {
		motd = m;
	}

	public void addMenu(MenuData m) {
		topicCache.put("m" + m.id, m);
		// The first menu to arrive while there is no home list becomes the home menu.
		boolean home = homeScreen == null;
		if (home) {
			homeMenu = m;
			firstRun = false;
		} else if (m.category == null) {
			// A menu without a parent category is filed under the menu showing now, so Back can
			// return there.
			m.category = currentTopics.id;
		}
		showMenu(m);
		if (home && (welcome != null || motd != null)) {
			// Joins the two with a line break when both are set; both are then cleared, so the
			// notice shows only once.
			String text = welcome == null ? motd : motd == null ? welcome : welcome + "\n" + motd;
			Alert alert = new Alert(null, text, null, AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			showAlert(alert, homeScreen);
			welcome = null;
			motd = null;
		}
	}

	public void addPage(MenuEntry p) {
		showPage(p);
	}

	public void addResult(String code, String message) {
		// Result code "0" is a plain notice and anything else is a warning; either is shown over
		// the last screen.
		resultAlert = new Alert(null, message, null, "0".equals(code) ? AlertType.INFO : AlertType.WARNING);
		resultAlert.setTimeout(Alert.FOREVER);
		loading.running = false;
		showAlert(resultAlert, lastScreen);
	}

	public void addSavedNames(Vector names) {
		if (account == null) {
			account = new AccountInfo();
		}
		account.snames = names;
		Vector rows = new Vector();
		for (int i = 0; i < names.size(); i++) {
			row(rows, null, (String) names.elementAt(i));
		}
		showAlert(resultAlert, info("Names", rows, lastScreen));
	}

	public void addAccount(AccountInfo a) {
		account = a;
		Vector rows = new Vector();
		String[] labels = {"Name", "Account", "Credits", "Billing date", "Phone", "Faux calls", "Time zone"};
		String[] values = {a.userName, a.accountType, a.credits, a.billingDate, a.phoneNumber, a.fauxCalls, a.timeZone};
		for (int i = 0; i < labels.length; i++) {
			// Only fields that the reply filled in become rows.
			if (values[i] != null) {
				row(rows, labels[i], values[i]);
			}
		}
		if (a.snames != null) {
			StringBuffer names = new StringBuffer();
			for (int i = 0; i < a.snames.size(); i++) {
				names.append(i == 0 ? "" : ", ").append(a.snames.elementAt(i));
			}
			row(rows, "Names", names.toString());
		}
		for (int i = 0; i < a.calls.size(); i++) {
			StringQuadB call = (StringQuadB) a.calls.elementAt(i);
			row(rows, call.date, call.status + " " + call.contentId);
		}
		// Back from the account form goes to the home list.
		show(info("Account", rows, homeScreen));
	}

	public void addFauxCalls(ActionResponse r) {
		Vector rows = new Vector();
		for (int i = 0; i < r.names.size(); i++) {
			row(rows, null, (String) r.names.elementAt(i));
		}
		row(rows, "Credits", r.credits);
		row(rows, "Status", r.status);
		show(info("My calls", rows, homeScreen));
	}

	public void addQuiz(Group q) {
		Vector rows = new Vector();
		row(rows, null, q.text);
		row(rows, null, q.reply);
		for (int i = 0; i < q.percents.size(); i++) {
			String answer = "Answer " + (i + 1);
			// Labels come from the answers of the quiz opened last when there are enough of them;
			// otherwise they are "Answer 1", "Answer 2" and so on.
			if (quizContent != null && quizContent.answers != null && i < quizContent.answers.size()) {
				answer = ((AnswerOption) quizContent.answers.elementAt(i)).text;
			}
			row(rows, answer, q.percents.elementAt(i) + "%");
		}
		show(info("Quiz", rows, pageScreen));
	}

	public void addComments(Vector c) {
		Vector rows = new Vector();
		for (int i = 0; i < c.size(); i++) {
			StringQuadC comment = (StringQuadC) c.elementAt(i);
			row(rows, comment.userName + " " + comment.date, comment.comment);
		}
		if (c.size() == 0) {
			row(rows, null, "No more comments");
		}
		Form2 f = info("Comments", rows, pageScreen);
		// A full page of five comments offers More, which asks for the next five.
		if (c.size() == 5) {
			f.addCommand(moreCommand);
		}
		show(f);
	}

	/**
	 * Shows an error or notice over the last screen; kind 5, or no screen yet, leaves only Exit.
	 * Called from catch blocks on several threads, so it never throws.
	 */
	public void addAlert(String title, String text, int kind) {
		try {
			Alert alert = new Alert(title, text, null,
					kind == 5 ? AlertType.ERROR : kind == 4 ? AlertType.WARNING : AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			if (loading != null) {
				loading.running = false;
			}
			// With kind 5, or before any screen has been shown, the alert carries Exit and has no
			// screen to return to.
			if (kind == 5 || lastScreen == null) {
				alert.addCommand(exitCommand);
				alert.setCommandListener(this);
				showAlert(alert, null);
			} else {
				showAlert(alert, lastScreen);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
}
