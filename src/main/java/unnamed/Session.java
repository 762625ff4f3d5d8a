/*
 * Runs one messaging session against a server reached through HttpTransport. It covers login (with
 * an optional digest challenge), contact-list loading, presence and message handling, keep-alive
 * timing and logout. Outgoing work passes from the send helpers into sendRequests, which wraps the
 * packets in a ListEntry owned by this session and queues it on the transport. Replies come back
 * through onComplete, where the integer tag given at send time picks the handler, and pushed
 * commands reach dispatchCommand through onResponse. The login chain moves one reply at a time
 * through the RL, QS, PC, LG and ML reply types, taking state from 10 through 20 to 30, while
 * settings live in AppConfig under numeric keys and buddy data in a per-account Prefs.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;

/**
 * Acts as its own ResultListener for most requests, so the tag alone tells replies apart; as a
 * Runnable it performs the teardown that endSession starts on a separate thread.
 */
public final class Session implements ResultListener, CommandSink, Runnable {
	/**
	 * Read by the isX checks. login sets 10, a successful login reply sets 20, list loading or
	 * restoreSession sets 30, endSession sets 0 or 40, and logout sets 50 while its request is
	 * out.
	 */
	private int state = 0;
	private HttpTransport transport;
	private AppContext display;
	/**
	 * Maps the packet id of each message sent with tag 3 to its recipient, so a failed send can be
	 * reported into the right conversation; entries leave on a reply, on an error, or when the
	 * send is refused.
	 */
	private Hashtable pendingRequests = new Hashtable();
	private Hashtable requestMap;
	/**
	 * Null or empty means getDefaultList reloads it from setting 109.
	 */
	private String defaultListId;
	/**
	 * Null between resetCredentials in the PC step and the LG reply, so code running in that
	 * window must not rely on it.
	 */
	public Prefs buddyList;
	/**
	 * Maps the hash returned by sendRequests for each list fetch to its list id. The ML handler
	 * looks up the hash of the reply's transaction id, which matches only when the reply echoes
	 * the packet id.
	 */
	private Hashtable pendingIds;
	/**
	 * Packet id of the newest login request, so failure alerts are shown only for the reply to
	 * that attempt.
	 */
	private String lastRequestId;
	public Thread worker = null;
	/**
	 * Time of the last ping from sendPing; being static, it is shared by every Session.
	 */
	private static long lastKeepAlive = 0L;
	/**
	 * Time a request was last queued; refreshIfDue measures keep-alive age from it, and 0 disables
	 * that check.
	 */
	private static long lastPollTime;
	/**
	 * Time of the last roster request. checkIdleTimeout skips while it is 0, and -1 makes the next
	 * check due at once because the elapsed time then exceeds any interval.
	 */
	private static long lastSyncTime = 0L;
	/**
	 * Set true at each login and cleared when a presence or profile request fails.
	 */
	private boolean pendingStart = true;
	/**
	 * Kept only from login until the LG step, because the digest answer in onComplete needs the
	 * plain password.
	 */
	private String password = null;
	public boolean reconnecting;
	/**
	 * Keeps the 100 percent progress update from repeating while several ML replies arrive with
	 * two or fewer lists pending.
	 */
	private boolean throttled;
	private Cache platform = null;
	/**
	 * If a login reply succeeds while this is set, onComplete dispatches the logout instead of
	 * continuing the login chain.
	 */
	private boolean logoutRequested = false;
	/**
	 * Packet id of the latest message send, used for the error report when a tag-3 reply has
	 * neither a response nor an id carried in its status.
	 */
	private static String lastCommandId = null;
	private static String clientId;
	/**
	 * Arguments given to logout, dispatched by the tag 668/669 handler once the server answers.
	 */
	private Object[] pendingArgs;

	/**
	 * The Cache supplies the transport and is also kept for refresh intervals and for creating
	 * FlagFormat.
	 */
	public Session(AppContext context, Cache cache) {
		display = context;
		transport = cache.transport;
		requestMap = new Hashtable(5);
		platform = cache;
	}

	/**
	 * Setting 3 holds the server session id: it is stored after a successful login, cleared by
	 * endSession(true), and compared against pushes in dispatchResponse.
	 */
	public final String getUserName() {
		return AppConfig.getSetting((short) 3);
	}

	public final boolean isLoggingIn() {
		if (state == 10)
			return true;
		return false;
	}

	public final boolean isSignedIn() {
		if (state == 20 || state == 30)
			return true;
		return false;
	}

	/**
	 * Covers states 10, 20 and 30; outside them sendRequests refuses every packet except a logout
	 * packet during a logout.
	 */
	public final boolean isActive() {
		if (state == 30 || state == 10 || state == 20)
			return true;
		return false;
	}

	public final boolean isInState(int expected) {
		if (expected == state)
			return true;
		return false;
	}

	/**
	 * Persists settings and commits the buddy store, swallowing any Throwable so shutdown and list
	 * loading never fail here. The transport is not touched.
	 */
	public final synchronized void disconnect() {
		try {
			AppConfig.saveSettings();
			if (buddyList != null)
				buddyList.commit();
			return;
		} catch (Throwable error) {
			return;
		}
	}

	/**
	 * State becomes 10 before old session data and this owner's queued requests are discarded and
	 * the transport is started; failures in that teardown are ignored. Every variant sends its
	 * login with tag 667, so the reply enters the login chain in onComplete.
	 */
	public final void login(String pass) {
		state = 10;
		try {
			clearSession();
			transport.cancelForOwner(this);
			transport.start();
		} catch (Exception exception) {
		}
		password = pass;
		logoutRequested = false;
		pendingStart = true;
		AppConfig.saveStatus();
		// Clearing setting 14 ends any logout mode, so onComplete uses the real tags again and
		// sendRequests stops accepting logout packets.
		AppConfig.setBoolSetting((short) 14, false);
		// When key 144 is 1 on the two networks tested here, the login goes out with an empty
		// password and the "MD5" scheme. The password only reaches the server later, folded into
		// the digest answer in onComplete.
		if (AppConfig.getIntSetting((short) 144) == 1) {
			if (AppConfig.isNetworkType0() || AppConfig.isNetworkType3()) {
				sendLogin(AppConfig.getSetting((short) 101), "", new String[] { "MD5" },
						"", AppConfig.getSetting((short) 29), "", "", this, 667, true,
						false);
			} else {
				String newClient;
				// Only network type 2 uses these values: the new-client flag is "F" when a client
				// id from an earlier login is stored under key 145 and "T" otherwise, and that id
				// is sent along.
				if (!StringUtil.isEmpty(AppConfig.getSetting((short) 145)))
					newClient = "F";
				else
					newClient = "T";
				if (AppConfig.isNetworkType2())
					sendLogin(AppConfig.getSetting((short) 101), pass, new String[0], "",
							AppConfig.getSetting((short) 29), newClient, AppConfig
									.getSetting((short) 145), this, 667, true, false);
				else
					sendLogin(AppConfig.getSetting((short) 101), pass, new String[0], "",
							AppConfig.getSetting((short) 29), "", "", this, 667, true,
							false);
			}
		} else {
			// Without key 144 the same choice is made, but the request goes in alternate mode, so
			// sendRequests uses the URL from key 140 when one is set.
			String newClient;
			if (!StringUtil.isEmpty(AppConfig.getSetting((short) 145)))
				newClient = "F";
			else
				newClient = "T";
			if (AppConfig.isNetworkType2())
				sendLogin(AppConfig.getSetting((short) 101), pass, new String[0], "",
						AppConfig.getSetting((short) 29), newClient,
						AppConfig.getSetting((short) 145), this, 667, true, true);
			else
				sendLogin(AppConfig.getSetting((short) 101), pass, new String[0], "",
						AppConfig.getSetting((short) 29), "", "", this, 667, true, true);
		}
		display.updateProgress(10, Strings.get(1055));
	}

	/**
	 * When signed in, the logout goes to the application dispatcher at once; during a login only
	 * the flag is set, and onComplete acts on it after the login reply.
	 */
	public final void requestLogout() {
		logoutRequested = true;
		if (isSignedIn())
			AppBase.current.dispatch(AppBase.current.dispatchRequest(false, "",
					"", null));
	}

	/**
	 * Returns true when nothing was signed in and the teardown happened locally. Returns false
	 * when a logout request was queued and the result will arrive through onComplete.
	 */
	public final boolean logout(boolean silent, Object[] args) {
		// Kept for the tag 668/669 handler, which dispatches them after the server answers.
		pendingArgs = args;
		// Dropping this owner's queued requests first keeps anything else from going out ahead of
		// the logout.
		transport.cancelForOwner(this);
		if (!isSignedIn() && !isLoggingIn()) {
			endSession(true);
			return true;
		}
		if (!silent) {
			display.setState(4);
			display.updateProgress(5, Strings.get(1060));
		}
		// Must be true before sendRequest, because sendRequests rejects a type 2 packet otherwise;
		// it also makes onComplete handle later replies as logout replies.
		AppConfig.setBoolSetting((short) 14, true);
		AppConfig.saveSettings();
		boolean rememberLogin = AppConfig.getBoolSetting((short) 112);
		boolean keepSession = AppConfig.isAutoLoginEnabled();
		// The single flag asks the server to keep the session only when both remember-login (112)
		// and auto-login are on.
		RequestPacket packet = new RequestPacket((short) 2, null, null,
				new boolean[] { rememberLogin && keepSession }, null);
		AppConfig.getIntSetting((short) 120);
		// State 50 lets sendRequests accept the logout packet even though the session no longer
		// counts as active.
		state = 50;
		AppConfig.getInstance();
		AppConfig.getIntSetting((short) 106);
		AppConfig.getInstance();
		AppConfig.getIntSetting((short) 106);
		if (!silent)
			display.updateProgress(15, Strings.get(1027));
		// Tag 669 marks a silent logout, whose reply handler skips the progress update.
		sendRequest(packet, this, silent ? 669 : 668, true);
		return false;
	}

	/**
	 * States 0 and 40 return at once, so a repeated call starts no second teardown thread. With
	 * clearAll the state becomes 0 and the stored session id and local data are dropped. Without
	 * it the state becomes 40 and they stay, so restoreSession can resume later. Transport
	 * shutdown happens in run on the new thread.
	 */
	public final void endSession(boolean clearAll) {
		if (state == 0 || state == 40)
			return;
		state = clearAll ? 0 : 40;
		ConversationStore.setActive(false);
		worker = new Thread(this);
		worker.start();
		requestMap.clear();
		if (buddyList != null)
			buddyList.statusCache.clear();
		if (clearAll) {
			if (!StringUtil.isEmpty(AppConfig.getSetting((short) 3))) {
				AppConfig.setSetting((short) 3, null);
				AppConfig.saveSettings();
			}
			clearSession();
		}
	}

	/**
	 * Closes the loaded buddy store and removes the stored copy for the account in key 101, then
	 * empties the list settings and all conversations.
	 */
	public final void clearSession() {
		if (buddyList != null) {
			buddyList.close();
			Prefs.remove(AppConfig.getSetting((short) 101));
		}
		resetCredentials();
		ConversationStore.clear();
	}

	/**
	 * Empties list settings 4, 35 and 36 and forgets the default list and buddy store; the PC step
	 * calls this before requesting lists so LG starts from nothing.
	 */
	private void resetCredentials() {
		AppConfig.setSetting((short) 4, "");
		AppConfig.setSetting((short) 35, "");
		AppConfig.setSetting((short) 36, "");
		defaultListId = null;
		buddyList = null;
	}

	/**
	 * Resumes a session whose id is still stored under key 3, without a new login. It loads the
	 * buddy store, checks the default list, sets state 30, and starts polling and a roster
	 * request. It returns false when no id is stored, no store loads, or any exception occurs.
	 */
	public final boolean restoreSession() {
		String session = AppConfig.getSetting((short) 3);
		if (StringUtil.isEmpty(session))
			return false;
		try {
			if (buddyList == null)
				buddyList = Prefs.load(AppConfig.getSetting((short) 101));
			if (buddyList == null)
				return false;
			buddyList.prepare();
			buddyList.refresh();
			String storedList;
			if (StringUtil.isEmpty(storedList = AppConfig.getSetting((short) 109)))
				defaultListId = "";
			else {
				defaultListId = AppConfig.stripPrefix(storedList);
				// A default list the store no longer holds is dropped, so getDefaultList falls
				// back to setting 109.
				if (!buddyList.hasList(defaultListId))
					defaultListId = "";
			}
			state = 30;
			if (isRefreshEnabled())
				platform.setRefreshInterval(AppConfig.getIntSetting((short) 27));
			int method;
			if ((method = AppConfig.getIntSetting((short) 105)) != 0)
				AppConfig.setIntSetting((short) 32, 1);
			// With method 0, when key 32 is 0 and the user was active within five minutes,
			// getRefreshInterval is 90000, so the roster check falls due about 10 ms later. Any
			// other method sets key 32 to 1, whose short interval is 30000, so the check is due at
			// once. Key 135 with a non-zero method forces it through -1 instead.
			if (method == 0)
				lastSyncTime = System.currentTimeMillis() - 89990L;
			else if (AppConfig.getBoolSetting((short) 135))
				lastSyncTime = -1L;
			else
				lastSyncTime = System.currentTimeMillis() - 30000L;
			AppBase.current.resetIdle();
			// Backdates the keep-alive clock by eight tenths of key 29; with key 29 at 600,
			// lastPollTime starts 480 below now.
			lastPollTime = System.currentTimeMillis()
					- ((8 * AppConfig.getIntSetting((short) 29)) / 10);
			transport.start();
			// The stored session id is sent as the user for the first poll.
			sendPolling(session, this, 666, false);
			requestRoster();
			if (display.flagFormat == null)
				display.flagFormat = new FlagFormat(display, platform);
			switchCirChannels(AppConfig.getIntSetting((short) 34), true);
			return true;
		} catch (RuntimeException runtimeexception) {
			return false;
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Single-packet form of sendRequests, never in alternate mode.
	 */
	public final int sendRequest(RequestPacket packet,
			ResultListener listener, int tag, boolean urgent) {
		return sendRequests(new RequestPacket[] { packet },
				listener, tag, urgent, false);
	}

	/**
	 * Queues the packets as one transaction owned by this session and returns the hash of the
	 * first packet's id, or -1 when refused. A logout packet (type 2) is refused whenever setting
	 * 14 is false. Any other packet is refused outside states 10, 20 and 30. The returned hash is
	 * what pendingIds and sendMessage work with.
	 */
	public final int sendRequests(RequestPacket[] packets,
			ResultListener listener, int tag, boolean urgent, boolean alternate) {
		boolean duplicate = false;
		// A logout is in progress when state is 50 or setting 14 is true.
		boolean loggingOut = isInState(50) || AppConfig.getBoolSetting((short) 14);
		if (!(loggingOut && packets[0].type == 2) && !isActive())
			return -1;
		if (packets == null || packets.length == 0)
			return -1;
		if (!AppConfig.getBoolSetting((short) 14) && packets[0].type == 2)
			return -1;
		int sequenceNumber = 0;
		short command = packets[0].type;
		// Types 22 and 0, sent by sendMessageDelivered and sendStatusResponse, get sequence number
		// 1; every other type gets 0.
		if (command == 22 || command == 0)
			sequenceNumber = 1;
		// a roster or keep-alive request already waiting in the queue is not sent twice
		if ((command == 18 && tag == 671) || command == 5) {
			Vector queued = new Vector();
			if (transport.collectByOwner(this, queued) > 0) {
				for (int index = 0; index < queued.size(); index++) {
					ListEntry entry;
					try {
						// A queued element that is not a ListEntry ends the scan without marking a
						// duplicate.
						entry = (ListEntry) queued.elementAt(index);
					} catch (Exception exception) {
						break;
					}
					RequestPacket queuedPacket = entry.sections[0];
					if ((queuedPacket.type == 18 || queuedPacket.type == 5)
							&& queuedPacket.type == packets[0].type) {
						duplicate = true;
						break;
					}
				}
			}
		}
		// When a duplicate is found nothing is queued, yet the id hash of the new packet is still
		// returned.
		if (!duplicate) {
			ListEntry entry = new ListEntry(packets, listener,
					new Integer(tag), packets[0].id, this);
			int method = AppConfig.getIntSetting((short) 105);
			String url = "";
			int httpMethod = 0;
			// Key 120 selects the body encoding: 1 gives the XML content type, 2 the WBXML one,
			// and any other value none.
			short encoding = (short) AppConfig.getIntSetting((short) 120);
			short proxyVersion = (short) AppConfig.getIntSetting((short) 106);
			// The server URL from key 103 is used only when method is 1 or has bit 2 set. In
			// alternate mode the URL from key 140 replaces it whenever key 140 is not empty.
			if (method == 1 || (method & 2) != 0) {
				url = AppConfig.getSetting((short) 103);
				httpMethod = alternate ? 4 : 0;
			}
			String contentType = "";
			switch (encoding) {
				case 1:
					contentType = "application/vnd.wv.csp.xml";
					break;

				case 2:
					contentType = "application/vnd.wv.csp.wbxml";
					break;
			}
			int extraFlags = 0;
			if (alternate) {
				httpMethod = 4;
				extraFlags = 4;
				String alternateUrl;
				if (!StringUtil.isEmpty(alternateUrl = AppConfig.getSetting((short) 140)))
					url = alternateUrl;
			}
			String proxyUrl = AppConfig.getSetting((short) 141);
			entry.setDisplayInfo(url, encoding, (short) sequenceNumber, proxyVersion,
					contentType, false, (short) extraFlags, (short) httpMethod,
					clientId, "x-pcs-mdn", proxyUrl, url);
			entry.setAttribute("x-rel", "@IM_HTTP_HEADER_X_RELEASE@");
			transport.addTransaction(entry, true);
			// Queuing counts as activity, so each request sent pushes back the next keep-alive in
			// refreshIfDue.
			markActivity();
		}
		return packets[0].id.hashCode();
	}

	/**
	 * Called periodically; does nothing unless signed in. With key 136 or 137 on, or a forced sync
	 * pending, the roster check runs; otherwise the keep-alive check does. If that sent nothing,
	 * sendPing gets a turn, though it acts only when refresh is enabled.
	 */
	public final void runTimedChecks() {
		if (!isSignedIn())
			return;
		boolean handled = false;
		if (isRefreshEnabled() || lastSyncTime == -1L)
			handled = checkIdleTimeout();
		else
			handled = refreshIfDue();
		if (!handled)
			sendPing();
	}

	/**
	 * Polls when in state 30 with key 137 on and more than getPingInterval since the last ping:
	 * 20000 ms if the user was active within the last 600000 ms, otherwise 600000 ms.
	 */
	private void sendPing() {
		boolean due = false;
		if (state != 30)
			return;
		if (!AppConfig.getBoolSetting((short) 137))
			return;
		if (isRefreshEnabled()
				&& System.currentTimeMillis() - lastKeepAlive > getPingInterval()) {
			due = true;
			lastKeepAlive = System.currentTimeMillis();
		}
		if (due)
			sendPolling(getUserName(), this, 666, false);
	}

	/**
	 * Sends a keep-alive (type 5, tag 677) when the time since the last queued request exceeds
	 * nine tenths of key 29 taken as seconds; with key 29 at 600 that is 540000 ms. Returns
	 * whether one was sent.
	 */
	private boolean refreshIfDue() {
		boolean due = false;
		if (state != 30)
			return false;
		if (lastPollTime == 0L)
			return false;
		long elapsed = System.currentTimeMillis() - lastPollTime;
		int keepAlive = AppConfig.getIntSetting((short) 29);
		// The product is computed in long, so any stored key 29 (below 604800) fits.
		if (elapsed > (9 * (1000L * keepAlive)) / 10L) {
			due = true;
			markActivity();
			// Tag 677 reaches the AK branch of onComplete, which may update key 29 from the
			// reply's KA value.
			sendKeepAlive(String.valueOf(keepAlive), this, 677, false);
		}
		return due;
	}

	private void markActivity() {
		lastPollTime = System.currentTimeMillis();
	}

	/**
	 * Stores a server-suggested keep-alive in key 29 only when it parses to more than 300 and less
	 * than 604800. A string that does not parse falls back to the current key 29, which then
	 * passes the same bounds.
	 */
	private void updateInterval(Object value) {
		int seconds;
		if (value != null && (value instanceof String)
				&& (seconds = StringUtil.parseInt((String) value, AppConfig.getIntSetting((short) 29))) > 300
				&& seconds < 0x93a80)
			AppConfig.setIntSetting((short) 29, seconds);
	}

	/**
	 * Requests the roster when state is 30, key 136 is on and the time since the last sync exceeds
	 * getRefreshInterval. requestRosterFor resets lastSyncTime, so the next request waits a full
	 * interval.
	 */
	private boolean checkIdleTimeout() {
		boolean due = false;
		if (state != 30)
			return false;
		if (!AppConfig.getBoolSetting((short) 136))
			return false;
		if (lastSyncTime == 0L)
			return false;
		long elapsed = System.currentTimeMillis() - lastSyncTime;
		long interval = getRefreshInterval();
		if (elapsed > interval) {
			requestRoster();
			due = true;
		}
		return due;
	}

	/**
	 * Also called by the PG push path, so a server presence push counts as a sync.
	 */
	public static final void touchLastSync() {
		lastSyncTime = System.currentTimeMillis();
	}

	/**
	 * Measures idle time from the application's last recorded activity.
	 */
	private static int getPingInterval() {
		long idle = System.currentTimeMillis()
				- AppBase.current.getLastActivity();
		if (idle < 0xea60L * 10)
			return 20000;
		return 0xea60 * 10;
	}

	/**
	 * The interval grows with idle time. With key 32 at 0 it is 90000 ms when idle under 300000,
	 * 180000 under 600000, and 600000 beyond. With any other key 32 the steps are 30000, 60000 and
	 * 600000.
	 */
	private static int getRefreshInterval() {
		long idle = System.currentTimeMillis()
				- AppBase.current.getLastActivity();
		if (AppConfig.getIntSetting((short) 32) == 0) {
			if (idle < 0xea60 * 5)
				return 1000 * 3 * 30;
			if (idle < 0xea60 * 10)
				return 1000 * 3 * 60;
			return 0xea60 * 10;
		}
		if (idle < 0xea60 * 5)
			return 1000 * 30;
		if (idle < 0xea60 * 10)
			return 1000 * 60;
		return 0xea60 * 10;
	}

	public final boolean onResponse(ServerResponse response) {
		return dispatchResponse(response);
	}

	/**
	 * Drops pushes missing a transaction id, session id or type, and any push other than RL whose
	 * session id differs from the stored one. Codes starting with 6 go to the application
	 * dispatcher and the rest to dispatchCommand. It always returns false and swallows exceptions.
	 */
	private boolean dispatchResponse(ServerResponse response) {
		try {
			if (response == null)
				return false;
			String transactionId = response.transactionId();
			String sessionId = response.sessionId();
			String type = response.type;
			if (transactionId == null || sessionId == null || type == null
					|| !type.equals("RL") && !sessionId.equals(getUserName()))
				return false;
			String code;
			if ((code = response.statusCode()) == null)
				code = "";
			if (code.startsWith("6"))
				AppBase.current.dispatch(AppBase.current.dispatchRequest(true,
						code, response.description(), null));
			else
				dispatchCommand(response);
			return false;
		} catch (Exception exception) {
		}
		return false;
	}

	/**
	 * Routes a push by type: BG blocks users, PN and PG carry presence, NM a message, PR an
	 * authorization request, and DI forwards its status and description to the application
	 * dispatcher. Unknown types are ignored and return false.
	 */
	private boolean dispatchCommand(ServerResponse response) {
		boolean handled = false;
		String type;
		if ((type = response.type).equals("BG"))
			handled = addBlockedUsers(response, "UserID");
		if (type.equals("PN")) {
			handled = onPresence(response);
			// PN is acknowledged with a status response after it is applied, whatever the outcome.
			sendStatusResponse(response.transactionId(), null, 0, false);
		}
		if (type.equals("NM")) {
			handled = handleNewMessage(response);
		}
		if (type.equals("DI"))
			AppBase.current.dispatch(AppBase.current.dispatchRequest(true,
					response.statusCode(), response.description(), null));
		if (type.equals("PR"))
			handled = handleAuthRequest(response);
		if (type.equals("PG")) {
			// A PG push counts as a roster sync, which postpones the next idle roster request.
			touchLastSync();
			System.gc();
			handled = onPresence(response);
		}
		return handled;
	}

	/**
	 * Sends one removal per list that holds target and returns how many were sent; the local store
	 * is not changed here.
	 */
	public final int sendRemoveFromLists(String nick, String target, ResultListener listener,
			int tag, boolean urgent) {
		String[] lists = buddyList.listsOf(target);
		for (int index = 0; index < lists.length; index++)
			sendRemoveNick(lists[index], nick, target, listener, tag, urgent);

		return lists.length;
	}

	/**
	 * Changes only the local store: removes the user from every list, then from the store, and
	 * saves.
	 */
	public final void removeContact(String user) {
		String[] lists = buddyList.listsOf(user);
		for (int index = 0; index < lists.length; index++)
			buddyList.removeFromList(user, lists[index]);

		buddyList.removeUser(user);
		buddyList.save();
	}

	/**
	 * Tag 671 lets sendRequests skip the request when a presence request of this owner is already
	 * queued.
	 */
	public final void requestRoster() {
		requestRosterFor(null, this, 671);
	}

	/**
	 * Works only in state 30 or while reconnecting. A named user is fetched with this session and
	 * tag 671, ignoring the given listener and tag. Without a user, all lists of the store are
	 * asked with the given listener and tag. lastSyncTime is reset even when the store is null and
	 * nothing is sent.
	 */
	public final void requestRosterFor(String user, ResultListener listener,
			int tag) {
		if (state != 30 && !reconnecting)
			return;
		touchLastSync();
		if (user != null) {
			sendGetPresence(null, new String[] { user }, this, 671, false);
			return;
		}
		if (buddyList != null)
			sendGetPresence(null, buddyList.listIds(), listener, tag, false);
	}

	/**
	 * Acknowledges first, then applies policy key 11. 0 accepts only users in the store who are
	 * not blocked, and 1 accepts everyone. 2 opens the conversation and prompts the user, the only
	 * case returning true. Any other value sends no answer.
	 */
	private boolean handleAuthRequest(ServerResponse response) {
		boolean handled = false;
		sendStatusResponse(response.transactionId(), null, 0, false);
		String user = AppConfig.getNormalizedName((String) response.get("UI"));
		int policy;
		if ((policy = AppConfig.getIntSetting((short) 11)) == 0) {
			boolean accept = false;
			if (-1 != buddyList.indexOf(user)
					&& !buddyList.isBlocked(user))
				accept = true;
			sendPresenceAuth(user, accept, null, 0, false);
			return false;
		}
		if (policy == 1) {
			sendPresenceAuth(user, true, null, 0, false);
			return false;
		}
		if (policy == 2) {
			ConversationStore.open(user, AppContext.state);
			display.screenManager.requestAuth(user);
			display.screenManager.refresh();
			handled = true;
		}
		return handled;
	}

	/**
	 * Removes the pending recipient for the request id and writes string 10 into that conversation
	 * as a type 3 entry; unknown ids do nothing.
	 */
	private void showRequestError(String requestId) {
		String recipient = null;
		if (requestId != null && pendingRequests.containsKey(requestId))
			recipient = (String) pendingRequests.remove(requestId);
		if (!StringUtil.isEmpty(recipient))
			ConversationStore.addEntry(recipient, Strings.get(10), "",
					(short) 3);
	}

	public final boolean onPresence(ServerResponse response) {
		return handlePresenceList(response);
	}

	/**
	 * PR holds one vector per user: the name at index 0 and a vector of attribute vectors at index
	 * 1. OS, UA, CT, AI and CF are read, and CC and unknown names are skipped. Returns true when
	 * any user changed.
	 */
	public final boolean handlePresenceList(ServerResponse response) {
		boolean changed = false;
		try {
			Vector users;
			if ((users = (Vector) response.get("PR")) != null) {
				// Users are walked from last to first. A malformed entry throws out of the whole
				// loop, leaving earlier users applied and the rest skipped.
				for (int userIndex = users.size() - 1; userIndex >= 0; userIndex--) {
					Vector userEntry = (Vector) users.elementAt(userIndex);
					String user = AppConfig.getNormalizedName((String) userEntry.elementAt(0));
					Vector attributes = (Vector) userEntry.elementAt(1);
					int attributeIndex = attributes.size() - 1;
					String onlineStatus = null;
					String statusMessage = null;
					String clientType = null;
					String awayState = null;
					for (; attributeIndex >= 0; attributeIndex--) {
						Vector attribute = (Vector) attributes.elementAt(attributeIndex);
						String name = (String) attribute.elementAt(0);
						// The value is the last element of each attribute vector, whatever its
						// length.
						Object value = attribute.lastElement();
						if (name.equals("OS"))
							onlineStatus = (String) value;
						else if (name.equals("UA"))
							statusMessage = (String) value;
						else if (!name.equals("CC")) {
							if (name.equals("CT"))
								clientType = (String) value;
							else if (name.equals("AI"))
								awayState = (String) value;
							else if (name.equals("CF")) {
								// CF is either a flat vector, where the element at index 1 becomes
								// the client type once a CT string is seen, or a vector of
								// name/value pairs. Any failure sets the client type to "error".
								try {
									if (value instanceof Vector) {
										Vector fields = (Vector) value;
										for (int fieldIndex = 0; fieldIndex < fields.size(); fieldIndex++) {
											Object field = fields.elementAt(fieldIndex);
											if (field instanceof String) {
												if (((String) field).equals("CT")) {
													clientType = (String) fields.elementAt(1);
													break;
												}
												continue;
											}
											if (field instanceof Vector) {
												String fieldName = (String) ((Vector) field).elementAt(0);
												if (fieldName.equals("CT"))
													clientType = (String) ((Vector) field).elementAt(1);
											}
										}
									}
								} catch (Exception exception1) {
									clientType = "error";
								}
							}
						}
					}

					if (updateBuddy(user, onlineStatus, statusMessage, clientType, null, null,
							awayState))
						changed = true;
				}

			}
		} catch (Exception exception) {
		}
		System.gc();
		// Saved once more as a whole when any user changed.
		if (changed)
			buddyList.save();
		return changed;
	}

	/**
	 * Applies one user's presence to the store and returns whether anything differed from what was
	 * stored.
	 */
	private boolean updateBuddy(String user, String onlineStatus,
			String statusMessage, String clientType,
			String unusedVisibility, String unusedAiIcon, String awayState) {
		boolean changed = false;
		boolean isOnline = AppConfig.parseBool(onlineStatus);
		int index = buddyList.indexOf(user);
		// Online status counts only when OS is non-empty and the store has no status for the user
		// or a different one. Example: a user stored offline gets an OS that AppConfig.parseBool
		// reads as true and no UA; the user is marked online with message AVAILABLE.
		if (onlineStatus != null && !onlineStatus.equals("")
				&& (!buddyList.hasStatus(user) || isOnline != buddyList.isOnlineAt(index))) {
			changed = true;
			buddyList.setOnline(user, isOnline);
			// With key 135 on, a user coming online is subscribed to individually.
			if (AppConfig.getBoolSetting((short) 135) && isOnline)
				sendSubscribePresence(user, null, this, 0,
						false);
			if (StringUtil.isEmpty(statusMessage))
				statusMessage = isOnline ? "AVAILABLE" : "NOT_AVAILABLE";
		}
		// The message is compared and stored in the form returned by expandStatusCode.
		String processedMessage = AppConfig.expandStatusCode(statusMessage);
		if (statusMessage != null && !statusMessage.equals("")
				&& !processedMessage.equals(buddyList.statusAt(index))) {
			buddyList.setStatus(user, processedMessage);
			changed = true;
		}
		String prevCf = buddyList.clientTypeAt(index);
		if (!StringUtil.isEmpty(clientType) && !prevCf.equals(clientType)) {
			buddyList.setClientType(user, clientType);
			changed = true;
		}
		String prevAwayState = buddyList.infoAt(index);
		if (AppConfig.supportsAwayInfo() && !StringUtil.isEmpty(awayState)
				&& !prevAwayState.equals(awayState)) {
			buddyList.setInfo(user, awayState);
			changed = true;
		}

		// The notice is one-time: the notify flag is cleared after it is written to the user's
		// conversation, and without key 135 the user's presence subscription is dropped as well.
		if (changed && buddyList.shouldNotify(user)) {
			String notice = buddyList.statusMessage(user, isOnline, processedMessage);
			buddyList.setNotify(user, false);

			ConversationStore.addEntry(user, notice, user, (short) 0);
			display.mainScreen.reloadList();
			if (!AppConfig.getBoolSetting((short) 135))
				sendUnsubscribePresence(user, null,
						null, 0, false);

		}
		if (changed) {
			buddyList.save();
			buddyList.touch(user);
		}
		return changed;
	}

	/**
	 * Null stays null; otherwise a new array is filled element by element through
	 * AppConfig.formatAddress.
	 */
	public final String[] normalizeNames(String[] names) {
		if (names == null)
			return null;
		String[] normalized = new String[names.length];
		for (int index = 0; index < names.length; index++)
			normalized[index] = AppConfig.formatAddress(names[index]);
		return normalized;
	}

	/**
	 * Falls back to setting 109, or "" when that is unset, and returns the id without its prefix.
	 */
	public final String getDefaultList() {
		if (StringUtil.isEmpty(defaultListId)) {
			defaultListId = AppConfig.getSetting((short) 109);
			if (defaultListId == null)
				defaultListId = "";
		}
		return AppConfig.stripPrefix(defaultListId);
	}

	/**
	 * The sender comes from SE, or else from SN as a friendly-name/sender pair. Returns true when
	 * the message was stored, shown and acknowledged.
	 */
	private boolean handleNewMessage(ServerResponse response) {
		String friendly = null;
		String sender;
		if ((sender = (String) response.get("SE")) == null) {
			try {
				Vector vector;
				if ((vector = (Vector) response.get("SN")) != null) {
					friendly = (String) vector.elementAt(0);
					sender = (String) vector.elementAt(1);
				}
			} catch (Exception exception) {
			}
		}
		String user = AppConfig.getNormalizedName(sender);
		String content = (String) response.get("MC");
		// Content passes through StringUtil.limit with 810. When the conversation store refuses
		// the entry, no delivery receipt is sent and false is returned.
		if (!ConversationStore.addEntry(user, StringUtil.limit(content, 810), friendly,
				(short) 2))
			return false;
		String displayName = buddyList.getDisplayName(user);
		display.screenManager.messageReceived(user, displayName);
		String messageId = (String) response.get("MI");
		sendMessageDelivered(response.transactionId(), messageId, this, 0, false);
		return true;
	}

	/**
	 * idType GroupID reads the BG field and anything else reads BL; the value may be one id or a
	 * vector of ids. Each id is blocked in the store and its screen entry refreshed. Failures are
	 * swallowed.
	 */
	private boolean addBlockedUsers(ServerResponse response,
			String idType) {
		boolean added = false;
		String key;
		if (idType.equals("GroupID"))
			key = "BG";
		else
			key = "BL";
		try {
			Object value;
			if ((value = response.get(key)) instanceof Vector) {
				Vector vector;
				if ((vector = (Vector) value) != null)
					for (int index = 0; index < vector.size(); index++) {
						String id = AppConfig.getNormalizedName((String) vector.elementAt(index));
						buddyList.setBlocked(id, true);
						display.screenManager.userChanged(id);
						added = true;
					}

			} else if (value instanceof String) {
				String id = AppConfig.getNormalizedName((String) value);
				buddyList.setBlocked(id, true);
				display.screenManager.userChanged(id);
				added = true;
			}
		} catch (Exception exception) {
		}
		return added;
	}

	/**
	 * Single reply entry point for every request this session sent. The tag picks the handler: 667
	 * login chain, 668/669 logout, 670/671 presence, 672 profile, 673 reconnect poll, 674 own away
	 * info, 3 message send, 0/666 polls and pushes. Any other tag only reads AK.
	 */
	public final void onComplete(int status, String message, ServerResponse payload, Object tag) {
		int requestTag = ((Integer) tag).intValue();
		// While setting 14 marks a logout, every reply except a silent logout's is handled as tag
		// 668.
		if (AppConfig.getBoolSetting((short) 14) && requestTag != 669)
			requestTag = 668;
		String responseType = "";
		try {
			ServerResponse response = payload;
			if (status == 0 && response != null) {
				responseType = response.type;
				String statusCode = response.statusCode();
				// Codes starting with 6 go to the application dispatcher and end handling, except
				// during login, where the login branch deals with them.
				if (requestTag != 667 && !StringUtil.isEmpty(statusCode)
						&& statusCode.startsWith("6")) {
					AppBase.current.dispatch(AppBase.current.dispatchRequest(
							true, statusCode, response.description(), null));
					return;
				}
			}
			// Each pass handles one response. Responses chained through next() get later passes
			// under the same tag, except that a push switches the tag to 0.
			do {
				if (requestTag == 667) {
					if (status == 0 && response != null) {
						// A failed ST reply during login is treated as an RL rejection, and the
						// stored session id is cleared.
						if (responseType.equals("ST")
								&& !AppConfig.isSuccessCode(response.statusCode())) {
							responseType = "RL";
							AppConfig.setSetting((short) 3, "");
						}
						if (responseType.equals("RL")) {
							String result = response.statusCode();
							boolean isSuccess = AppConfig.isSuccessCode(result);
							// A code that does not parse counts as 500, which lands in the 500–699
							// range below and ends the session.
							int errorCode = StringUtil.parseInt(result, 500);
							String nextCompleted = (String) response.get("NO");
							int rejected;
							// Without key 144, rejected means a non-success code. With key 144 at
							// 1, a success code that carries a nonce (NO) on network types 0 or 3
							// is also rejected, and it reaches the digest branch when its code is
							// 200 or 401.
							if (AppConfig.getIntSetting((short) 144) == 1)
								rejected = isSuccess
										&& (!AppConfig.isNetworkType0() && !AppConfig.isNetworkType3() || StringUtil
												.isEmpty(nextCompleted)) ? 0 : 1;
							else
								rejected = !isSuccess ? 1 : 0;
							if (rejected != 0) {
								// Codes 500 to 699 and 432 end the session and show the mapped
								// login error text when one exists.
								if (errorCode >= 500 && errorCode < 700
										|| errorCode == 432) {
									endSession(true);
									String errorText;
									if ((errorText = getErrorText(result, (short) 1)) != null)
										display.showAlert(errorText, null);
								}
								// Codes other than 401 and 200 alert only when no session id is
								// stored and this reply answers the newest login request.
								if (errorCode != 401 && errorCode != 200) {
									if (StringUtil.isEmpty(getUserName())
											&& lastRequestId != null
											&& lastRequestId.equals(response.transactionId())) {
										endSession(true);
										if (AppConfig.getBoolSetting((short) 124))
											AppConfig.setBoolSetting((short) 124, false);
										String errorText;
										if ((errorText = getErrorText(result, (short) 1)) != null)
											display.showAlert(errorText, null);
										else {
											display.showAlert(Strings.get(9), null);
											if (AppConfig.getBoolSetting((short) 124))
												AppConfig.setBoolSetting((short) 124, false);
										}
									}
								} else {
									// the server answered with a digest challenge
									String loginMethod;
									// Only the MD5 method is answered, in any letter case. The new
									// login has an empty password and a digest of three
									// HashUtil.md5Hex values in fixed order. Each hashes the
									// nonce, then a secret, then a fixed suffix. The secrets are
									// the plain password, HashUtil.md5Raw of it, and setting 134.
									if ((loginMethod = (String) response.get("DI")) != null
											&& "MD5".equals(loginMethod.toUpperCase())) {
										String passwordHash = HashUtil.md5Raw(password);
										String plainDigest = HashUtil.md5Hex(new StringBuffer()
												.append(nextCompleted)
												.append(password)
												.append("AOL Instant Messenger (SM)")
												.toString());
										String hashedDigest = HashUtil.md5Hex(new StringBuffer()
												.append(nextCompleted)
												.append(passwordHash)
												.append("AOL Instant Messenger (SM)")
												.toString());
										String clientDigest = HashUtil.md5Hex(new StringBuffer()
												.append(nextCompleted)
												.append(AppConfig.getSetting((short) 134))
												.append("<CLIENT_KEY>")
												.toString());
										StringBuffer stringbuffer;
										(stringbuffer = new StringBuffer()).append(plainDigest);
										stringbuffer.append(hashedDigest);
										stringbuffer.append(clientDigest);
										display.updateProgress(30, Strings.get(1055));
										sendLogin(AppConfig.getSetting((short) 101), "",
												new String[0], stringbuffer.toString(),
												AppConfig.getSetting((short) 29), "",
												"", this, 667, true, false);
									} else {
										display.showAlert(
												"Unrecognized digestMethod in login challenge.",
												null);
									}
								}
							} else {
								// A client id assigned by the server is stored under key 145 only
								// when none is stored yet; the saved login password is then
								// cleared.
								String userName = response.sessionId();
								String token;
								if (StringUtil.isEmpty(AppConfig.getSetting((short) 145))
										&& (token = response.assignedClientId()) != null) {
									LoginScreen.savedPassword = "";
									AppConfig.setSetting((short) 145, token);
								}
								if (userName != null) {
									AppConfig.setSetting((short) 3, userName);
									// Signed in, but the lists are not loaded yet.
									state = 20;
									if (logoutRequested) {
										logoutRequested = false;
										AppBase.current.dispatch(AppBase.current
												.dispatchRequest(false, "", "", null));
										return;
									}
									int method;
									if ((method = AppConfig.getIntSetting((short) 105)) == 1 || method == 2)
										AppConfig.setIntSetting((short) 32, 1);
									updateInterval(response.get("KA"));
									markActivity();
									// With key 110 on, the service request is skipped, and
									// responseType becomes QS so the QS step runs in this same
									// pass.
									if (AppConfig.getBoolSetting((short) 110)) {
										responseType = "QS";
										display.updateProgress(30, Strings.get(1056));
									} else {
										display.updateProgress(30, Strings.get(1057));
										sendServiceRequest(this, 667, true);
									}
								} else {
									// A success reply without a session id returns to state 0
									// without an alert.
									state = 0;
								}
							}
							// After every RL reply, rejected or not, own presence is fetched with
							// tag 674 when away info is supported.
							if (AppConfig.supportsAwayInfo())
								sendGetPresence(AppConfig.getSetting((short) 101), null, this,
										674, false);
						}
						int method = AppConfig.getIntSetting((short) 105);
						// The capability request goes out when key 32 is 1 with a non-zero
						// encoding, or when either option bit is set and method is 1; otherwise
						// the PC step runs in this pass.
						if (responseType.equals("QS")) {
							int encoding = AppConfig.getIntSetting((short) 120);
							if (AppConfig.getIntSetting((short) 32) == 1 && encoding != 0
									|| (AppConfig.isOptionBit1Set() || AppConfig.isOptionBit2Set())
									&& method == 1)
								sendCapabilityRequest(this, 667, true);
							else
								responseType = "PC";
							display.updateProgress(50, Strings.get(1056));
						}
						// AP settings are applied only with method 1 and key 123 set.
						// resetCredentials drops old lists before the list request.
						if (responseType.equals("PC")) {
							Object settings;
							if (method == 1
									&& AppConfig.getIntSetting((short) 123) != 0
									&& (settings = response.get("AP")) != null)
								applyServerSettings(settings);
							resetCredentials();
							sendGetList(this, 667, true);
							display.updateProgress(60, Strings.get(1058));
						}
						// Chooses the lists to load, records them in key 4, loads the store, asks
						// for each list's members and finishes sign-in.
						if (responseType.equals("LG")) {
							if (!AppConfig.getBoolSetting((short) 14))
								display.updateProgress(70, Strings.get(1058));
							throttled = false;
							Vector lists = new Vector();
							defaultListId = null;
							String defaultList;
							// A default contact list (DC) becomes the only list; without it, only
							// the first entry of CL is used.
							if ((defaultList = (String) response.get("DC")) != null) {
								AppConfig.setAddressFlags(defaultList);
								defaultListId = AppConfig.getUserName(defaultList);
								lists.addElement(defaultListId);
								AppConfig.setSetting((short) 109, defaultListId);
							} else {
								Object contactLists;
								if ((contactLists = response.get("CL")) != null) {
									String firstList = null;
									if (contactLists instanceof String) {
										firstList = (String) contactLists;
										if (defaultListId == null
												|| !AppConfig.getUserName(firstList).equals(defaultListId))
											lists.addElement(AppConfig.getUserName(firstList));
									} else if (contactLists instanceof Vector) {
										// only the first contact list is taken
										int count;
										if ((count = ((Vector) contactLists).size()) > 0)
											count = 1;
										for (int index = 0; index < count; index++) {
											String candidate = (String) ((Vector) contactLists)
													.elementAt(index);
											if (index == 0)
												firstList = candidate;
											String listId = AppConfig.getUserName(candidate);
											if (defaultListId == null || !listId.equals(defaultListId))
												lists.addElement(listId);
										}
									}
									if (defaultListId == null && firstList != null)
										AppConfig.setAddressFlags(firstList);
								}
								// When the server names no list, a list named vip is created with
								// no listener and used locally at once.
								if (lists.isEmpty()) {
									String newList;
									AppConfig.setAddressFlags(newList = AppConfig.buildAddress("vip", true));
									sendCreateList(newList, null, 667, false);
									lists.addElement(AppConfig.getUserName(newList));
								}
								defaultListId = (String) lists.elementAt(0);
							}
							StringBuffer stringbuffer1 = new StringBuffer();
							for (Enumeration enumeration = lists.elements(); enumeration
									.hasMoreElements();)
								StringUtil.appendItem(stringbuffer1,
										(String) enumeration.nextElement(), false);
							// Key 4 holds all chosen list ids joined by StringUtil.appendItem.
							AppConfig.setSetting((short) 4, stringbuffer1.toString());
							buddyList = Prefs.load(AppConfig.getSetting((short) 101));
							pendingIds = new Hashtable();
							for (int index = 0; index < lists.size(); index++) {
								String listId = (String) lists.elementAt(index);
								buddyList.addList(listId);
								// Each list is asked for with tag 667 and its hash recorded, so
								// each ML reply finds its list.
								int requestHash = sendListManage("", listId, "", "", this, 667, true);
								pendingIds.put(new Integer(requestHash), listId);
							}

							if (display.flagFormat == null)
								display.flagFormat = new FlagFormat(display, platform);
							sendGetBlockedList(this, 0, false);
							// State 30 is set before the members arrive, so roster and presence
							// requests are accepted meanwhile.
							state = 30;
							// Without key 111 the session announces AVAILABLE; a failed reply
							// under tag 672 triggers a retry with the stored away info.
							if (!AppConfig.getBoolSetting((short) 111))
								sendProfileUpdate("", "AVAILABLE", "", null, null,
										false, null, true, true, true, this,
										672, false);
							AppConfig.setIntSetting((short) 7, 0);
							// The plain password is dropped once no further digest can be asked
							// for in this login.
							password = null;
							if (AppConfig.getBoolSetting((short) 135))
								sendSubscribePresence(null, buddyList.listIds(), null, 0,
										false);
							else
								requestRoster();
							if (isRefreshEnabled())
								platform.setRefreshInterval(AppConfig.getIntSetting((short) 27));
						}
						// One ML reply per list fetched in LG; it updates progress, adds the
						// members to the list and, after the last one, builds the main screen.
						if (responseType.equals("ML")) {
							if (buddyList == null)
								buddyList = Prefs.load(AppConfig.getSetting((short) 101));
							if (buddyList.pendingCount() <= 2) {
								if (!throttled) {
									display.updateProgress(100, Strings.get(1059));
									throttled = true;
								}
							} else {
								// Example: 5 lists with 3 pending give 70 + (2 × 30) / 5 = 82.
								int progress = ((buddyList.totalLists - buddyList.pendingCount()) * 30)
										/ buddyList.totalLists;
								display.updateProgress(70 + progress, Strings.get(1058));
								throttled = false;
							}
							boolean success = AppConfig.isSuccessCode(response.statusCode());
							String groupId = "";
							// A reply whose id hash was not recorded counts as failed, so no names
							// are added for it.
							int key = response.transactionId().hashCode();
							if (pendingIds.containsKey(new Integer(key)))
								groupId = (String) pendingIds.get(new Integer(key));
							else
								success = false;
							if (success) {
								try {
									Vector users = (Vector) response.get("UN");
									// Entries are read from last to first; each is either a plain
									// address or an address/nick pair.
									for (int remaining = users.size(); remaining != 0; remaining--) {
										Object entry = users.elementAt(remaining - 1);
										String address;
										String nick;
										if (entry instanceof String) {
											nick = address = (String) entry;
										} else {
											address = (String) ((Vector) entry).elementAt(0);
											nick = (String) ((Vector) entry).elementAt(1);
										}
										String name = AppConfig.getNormalizedName(nick);
										// Addresses with the wv: prefix are reduced to their user
										// part before being stored as the member's info.
										if (address != null && address.startsWith("wv:"))
											address = AppConfig.getUserPart(AppConfig.stripPrefix(address));
										// On network types 2 and 0, names whose domain starts with
										// the listed prefixes lose the domain part.
										if (AppConfig.isNetworkType2()) {
											if (AppConfig.getDomain(name).startsWith("yahoo."))
												name = AppConfig.stripDomain(name);
										} else if (AppConfig.isNetworkType0()) {
											String domain;
											if ((domain = AppConfig.getDomain(name)).startsWith("aol.com")
													|| domain.startsWith("aim.com"))
												name = AppConfig.stripDomain(name);
										}
										// An empty name, or one already in the list, shows an
										// error alert instead of being added.
										if (!name.equals("") && !buddyList.inList(name, groupId)) {
											buddyList.addToList(name, groupId);
											buddyList.setInfo(name, address);
										} else if (name.equals(""))
											AppContext.showTypedAlert(Strings.get(1011), AlertType.ERROR);
										else
											AppContext.showTypedAlert(Strings.get(1013), AlertType.ERROR);
									}
								} catch (Exception exception2) {
									// When UN is a single string the Vector cast throws, and this
									// path adds that one name, using it also as its info.
									Object single;
									if ((single = response.get("UN")) != null
											&& (single instanceof String)) {
										String name = AppConfig.getNormalizedName((String) single);
										if (AppConfig.isNetworkType2()) {
											if (AppConfig.getDomain(name).startsWith("yahoo."))
												name = AppConfig.stripDomain(name);
										} else if (AppConfig.isNetworkType0()) {
											String domain;
											if ((domain = AppConfig.getDomain(name)).startsWith("aol.com")
													|| domain.startsWith("aim.com"))
												name = AppConfig.stripDomain(name);
										}
										if (!name.equals("") && !buddyList.inList(name, groupId)) {
											buddyList.addToList(name, groupId);
											buddyList.setInfo(name, name);
										} else if (name.equals(""))
											AppContext.showTypedAlert(Strings.get(1011), AlertType.ERROR);
										else
											AppContext.showTypedAlert(Strings.get(1013), AlertType.ERROR);
									}
								}
								// Counts this list as done; once all are loaded, the store is
								// saved and disconnect persists settings.
								buddyList.finishLoading();
								if (buddyList.isLoaded()) {
									buddyList.save();
									disconnect();
								}
								AppConfig.getInstance();
								AppConfig.getIntSetting((short) 106);
								// Only when every list has loaded and no logout is pending is the
								// main screen built and presence started. lastSyncTime -1 forces
								// an immediate roster check; with the check off (136) it would
								// keep the keep-alive from ever being due.
								if (buddyList.isLoaded() && !AppConfig.getBoolSetting((short) 14)) {
									requestRoster();
									if (display.mainScreen == null) {
										System.gc();
										Thread.yield();
										display.mainScreen = new FolderListScreen(display, display);
										display.screenManager.activeScreen = display.mainScreen;
									}
									display.resetScreen();
									if (AppConfig.getBoolSetting((short) 136))
										lastSyncTime = -1L;
									switchCirChannels(AppConfig.getIntSetting((short) 34), true);
								}
							}
						}
					} else {
						// A transport failure or a missing response during login ends the session
						// and shows string 9.
						endSession(true);
						display.showAlert(Strings.get(9), null);
						if (AppConfig.getBoolSetting((short) 124))
							AppConfig.setBoolSetting((short) 124, false);
					}
				} else if (requestTag == 674) {
					// Stores the first non-empty AI attribute of the first presence entry under
					// key 138, which the profile retry later sends.
					Vector presence;
					if ((presence = (Vector) response.get("PR")) != null) {
						Vector attributes = (Vector) ((Vector) presence.elementAt(0)).elementAt(1);
						int count = attributes.size();
						for (int index = 0; index < count; index++)
							if (((Vector) attributes.elementAt(index)).elementAt(0).equals("AI")) {
								String awayInfo;
								if (!StringUtil.isEmpty(awayInfo = (String) ((Vector) attributes
										.elementAt(index)).elementAt(1)))
									AppConfig.setSetting((short) 138, awayInfo);
								break;
							}

					}
				} else if (requestTag == 670 || requestTag == 671) {
					// A successful reply is applied as presence. A failed code clears
					// pendingStart, and a transport error shows an alert only for tag 670.
					if (status == 0) {
						if (AppConfig.isSuccessCode(response.statusCode())) {
							onPresence(response);
						} else if (pendingStart)
							pendingStart = false;
					} else if (requestTag == 670)
						AppContext.showTypedAlert(Strings.get(11), AlertType.ERROR);
				} else if (requestTag == 673) {
					// A missing or non-PG reply ends the session and clears reconnecting.
					if (response == null || !response.type.equals("PG")) {
						endSession(true);
						reconnecting = false;
						display.showError(Strings.get(9), -1);
						if (AppConfig.getBoolSetting((short) 124))
							AppConfig.setBoolSetting((short) 124, false);
						return;
					}
					if (reconnecting) {
						onPresence(response);
						display.updateProgress(100, Strings.get(1095));
						// The saved screen state is restored only when the poll reply reports
						// success; chained responses are never processed for this tag.
						if (status == 0 && AppConfig.isSuccessCode(response.statusCode())) {
							display.restoreState();
							return;
						}
					}
					return;
				} else if (requestTag == 672) {
					// On a failed profile update, sends a second one with the stored away info and
					// all three send flags off, with no listener.
					if (status == 0 && !AppConfig.isSuccessCode(response.statusCode())) {
						if (pendingStart)
							pendingStart = false;
						sendProfileUpdate("", "AVAILABLE", AppConfig.getSetting((short) 138), "",
								null, false, null, false, false, false, null, 0, false);
					}
				} else if (requestTag == 668 || requestTag == 669) {
					if (requestTag != 669)
						display.updateProgress(100, Strings.get(1061));
					// The stored arguments are dispatched 500 ms after the reply when it is DI,
					// PO, RL or ST, or when no response came with either status. Any other reply
					// type dispatches nothing.
					if (response == null && status != 0
							|| response != null
							&& ("DI".equals(response.type)
									|| "PO".equals(response.type)
									|| "RL".equals(response.type) || "ST".equals(response.type))) {
						Thread.sleep(500L);
						AppBase.current.dispatch(pendingArgs);
					} else if (response == null && status == 0) {
						Thread.sleep(500L);
						AppBase.current.dispatch(pendingArgs);
					}
				} else if (requestTag == 3) {
					String recipient = null;
					if (response != null) {
						String requestId;
						if ((requestId = response.transactionId()) != null
								&& pendingRequests.containsKey(requestId))
							recipient = (String) pendingRequests.remove(requestId);
					} else if (status > 200202) {
						// Status values above 200202 carry a request id as the excess; for
						// example, 200207 gives request id 5. Status is then set to 200202, which
						// skips the generic error below.
						String requestId = Integer.toString(status - 200202);
						status = 200202;
						showRequestError(requestId);
					} else if (status == 0 && lastCommandId != null
							&& lastCommandId != "")
						showRequestError(lastCommandId);
					// With a known recipient and a missing or failed code, the error text for
					// context 3 is added to that conversation.
					if (status != 200202) {
						String code = payload != null ? response.statusCode() : null;
						String errorText;
						if (recipient != null
								&& (code == null || !AppConfig.isSuccessCode(code))
								&& !StringUtil.isEmpty(errorText = getErrorText(code, (short) requestTag)))
							ConversationStore.addEntry(recipient, errorText, "", (short) 3);
					}
				} else if (requestTag == 0 || requestTag == 666) {
					// Poll replies and pushes take the same path as server pushes.
					if (response != null)
						onResponse(response);
				} else if (status == 0 && payload != null && response.type.equals("AK")) {
					updateInterval(response.get("KA"));
				}
				// A response may ask for a status poll, which is sent with tag 666.
				if (response != null && response.statusRequested)
					sendPolling(getUserName(), this, 666, false);
				if (response != null) {
					if ((response = response.next()) != null) {
						responseType = response.type;
						response.statusCode();
					}
					if (response != null && response.isPush(false)
							&& !AppConfig.getBoolSetting((short) 14))
						requestTag = 0;
				}
			} while (response != null);
		} catch (Exception exception3) {
			// An exception while handling a login reply ends the session with an error; for every
			// other tag it is ignored.
			if (requestTag == 667) {
				endSession(true);
				display.showError(Strings.get(9), -1);
				if (AppConfig.getBoolSetting((short) 124))
					AppConfig.setBoolSetting((short) 124, false);
			}
		}
	}

	/**
	 * Progress callbacks are ignored.
	 */
	public final void onProgress(String message, int progress, ServerResponse payload,
			Object tag) {
	}

	/**
	 * Reads AP as a vector of name/value pairs; entries of another shape are skipped.
	 */
	public final void applyServerSettings(Object settings) {
		// go process the flags
		int flags = 0;

		if (settings instanceof Vector) {
			Vector entries = (Vector) settings;

			for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++) {
				Object item = entries.elementAt(entryIndex);

				if (item instanceof Vector
						&& ((Vector) item).size() == 2
						&& (((Vector) item).elementAt(0) instanceof String)) {
					Vector entry = (Vector) item;
					String type = (String) entry.elementAt(0);

					// TA and TP store non-empty strings under keys 5 and 6, which
					// switchCirChannels reads as site name and code.
					if (type.equals("TA")) {
						if ((entry.elementAt(1) instanceof String)
								&& ((String) entry.elementAt(1)).length() > 0)
							AppConfig.setSetting((short) 5, (String) entry.elementAt(1));
					} else if (type.equals("TP")) {
						if ((entry.elementAt(1) instanceof String)
								&& ((String) entry.elementAt(1)).length() > 0)
							AppConfig.setSetting((short) 6, (String) entry.elementAt(1));
					} else if (type.equals("SC")) {
						// SC holds one code or a vector of codes. ST adds flag 1 when option bit 1
						// is set, and SS adds flag 2 when option bit 2 is set.
						Vector codes = null;

						if ((entry.elementAt(1) instanceof String)
								&& ((String) entry.elementAt(1)).length() > 0) {
							codes = new Vector();
							codes.addElement(entry.elementAt(1));
						} else if (entry.elementAt(1) instanceof Vector) {
							codes = (Vector) entry.elementAt(1);
						}

						if (codes != null) {
							int size = codes.size();

							for (int index = 0; index < size; index++) {
								if (codes.elementAt(index) instanceof String) {
									String code = (String) codes.elementAt(index);

									if ("ST".equals(code)
											&& AppConfig.isOptionBit1Set())
										flags |= 1;

									if ("SS".equals(code)
											&& AppConfig.isOptionBit2Set())
										flags |= 2;
								}
							}
						}
					}
				}
			}
		}

		// Flags are stored in key 34 only when non-zero, so an AP without usable SC codes keeps
		// the previous setting.
		if (flags != 0) {
			if (display.flagFormat == null)
				display.flagFormat = new FlagFormat(display, platform);

			switchCirChannels(flags, true);

			AppConfig.setIntSetting((short) 34, flags);
		}
	}

	/**
	 * Starts or stops the channels on display.flagFormat for the given flag bits, passing the user
	 * name, site name and code.
	 */
	public final void switchCirChannels(int flags, boolean start) {
		String siteName = "";
		int flagCode = 0;

		if ((flags & 1) != 0) {
			siteName = AppConfig.getSetting((short) 5);
			// When bit 1 is set, key 6 must hold a decimal number, or Integer.parseInt throws
			// NumberFormatException to the caller.
			flagCode = Integer.parseInt(AppConfig.getSetting((short) 6));
		} else if ((flags & 2) != 0) {
			// Bit 2 alone uses the fixed code 3716 and an empty site name; when both bits are set,
			// bit 1 decides.
			flagCode = 3716;
		}

		// display.flagFormat must exist; callers create it first or check it for null.
		if (start)
			display.flagFormat.start(flags, getUserName(), siteName, flagCode);
		else
			display.flagFormat.stop(flags, getUserName(), siteName, flagCode);
	}

	/**
	 * A code that does not parse to a non-negative number yields null.
	 */
	public final String getErrorText(String code, short context) {
		int number;
		if ((number = StringUtil.parseInt(code, -1)) < 0)
			return null;
		else
			return getErrorText(number, null, context);
	}

	/**
	 * Same as above, but an empty code returns null before parsing.
	 */
	public final String getErrorText(String code, String detail, short context) {
		int number;
		if (StringUtil.isEmpty(code))
			return null;
		else if ((number = StringUtil.parseInt(code, -1)) < 0)
			return null;
		else
			return getErrorText(number, detail, context);
	}

	public final String getErrorText(int code, short context) {
		return getErrorText(code, null, context);
	}

	/**
	 * Context texts win over the general table; the login reply uses context 1 and message sends
	 * context 3. Example: 531 gives string 1012 in context 1, 1011 in 2, 1089 in 3, and in any
	 * other context the formatted string 1011. Codes in neither table return null.
	 */
	public final String getErrorText(int code, String detail, short context) {
		if (code < 0)
			return null;
		String message = null;
		if (context == 1) {
			switch (code) {
				case 402:
				case 409:
				case 531:
					message = Strings.get(1012);
					break;
			}
		} else if (context == 2) {
			if (code == 403)
				message = Strings.get(1010);
			else if (code == 531)
				message = Strings.get(1011);
		} else if (context == 3) {
			if (code == 531)
				message = Strings.get(1089);
			else if (code == 533)
				message = Strings.get(59);
		}
		// Formatted entries insert the code and, for some, the detail, which may be null.
		if (message == null)
			switch (code) {
				case 400:
				case 402:
				case 404:
				case 408:
				case 410:
				case 420:
				case 422:
					message = Strings.get(78);
					break;

				case 401:
				case 403:
				case 405:
				case 415:
				case 501:
				case 503:
					message = Strings.get(80);
					break;

				case 423:
				case 424:
				case 425:
				case 426:
				case 432:
				case 500:
					message = Strings.get(79);
					break;

				case 504:
					message = Strings.get(81);
					break;

				case 505:
				case 516:
				case 531:
					message = Strings.format(1011, new String[] {
							String.valueOf(code), detail });
					break;

				case 506:
				case 507:
				case 521:
				case 522:
				case 902:
				case 903:
					message = Strings.format(1062,
							new String[] { String.valueOf(code) });
					break;

				case 533:
					message = Strings.format(1065, new String[] {
							String.valueOf(code), detail });
					break;

				case 540:
					message = Strings.format(11, new String[] {
							String.valueOf(code), detail });
					break;

				case 600:
				case 601:
				case 604:
					message = Strings.format(1063, new String[] { String.valueOf(code),
							detail });
					break;

				case 701:
					message = Strings.format(1099, new String[] { detail });
					break;

				case 753:
					message = Strings.get(1098);
					break;

				case 754:
					message = Strings.get(82);
					break;

				case 802:
				case 803:
				case 804:
				case 805:
				case 816:
					message = Strings.format(1062,
							new String[] { String.valueOf(code) });
					break;

				case 811:
					message = Strings.format(1064,
							new String[] { String.valueOf(code), detail });
					break;

				case 817:
				case 823:
					message = Strings.format(65, new String[] { String.valueOf(code), detail });
					break;

				default:
					break;
			}
		return message;
	}

	/**
	 * Answers a server transaction by id with a type 0 packet.
	 */
	public final int sendStatusResponse(String transactionId, ResultListener listener,
			int tag, boolean urgent) {
		return sendRequest(new RequestPacket((short) 0,
				new String[] { transactionId }, null, null, null), listener, tag,
				urgent);
	}

	/**
	 * lastRequestId is recorded before sending, so the reply to this attempt can be matched even
	 * if an older reply arrives later.
	 */
	public final int sendLogin(String account, String pass, String[] digestSchemes,
			String digest, String timeout, String newClient, String appClientId,
			ResultListener listener, int tag, boolean urgent, boolean alternate) {
		RequestPacket packet = new RequestPacket((short) 1,
				new String[] { account, pass, digest, timeout, newClient, appClientId }, null, null,
				new Object[] { digestSchemes });
		lastRequestId = packet.id;
		return sendRequests(new RequestPacket[] { packet },
				listener, tag, urgent, alternate);
	}

	/**
	 * Type 3 packet carrying the user and whether authorization is granted.
	 */
	public final int sendPresenceAuth(String user, boolean accept,
			ResultListener listener, int tag, boolean urgent) {
		return sendRequest(new RequestPacket((short) 3,
				new String[] { user }, null, new boolean[] { accept }, null),
				listener, tag, urgent);
	}

	/**
	 * Type 4 request whose LG reply lists the contact lists.
	 */
	public final int sendGetList(ResultListener listener, int tag,
			boolean urgent) {
		return sendRequest(new RequestPacket((short) 4, null, null,
				null, null), listener, tag, urgent);
	}

	/**
	 * Type 5 packet carrying the keep-alive value in seconds as text.
	 */
	public final int sendKeepAlive(String keepAlive, ResultListener listener,
			int tag, boolean urgent) {
		return sendRequest(new RequestPacket((short) 5,
				new String[] { keepAlive }, null, null, null), listener, tag,
				urgent);
	}

	/**
	 * Polls with the stored session id and tag 666, so the reply goes through onResponse.
	 */
	public final void pollNow() {
		sendPolling(getUserName(), this, 666, false);
	}

	public final int sendPolling(String user, ResultListener listener,
			int tag, boolean urgent) {
		return sendRequest(new RequestPacket((short) 6,
				new String[] { user }, null, null, null), listener, tag,
				urgent);
	}

	public final int sendServiceRequest(ResultListener listener, int tag,
			boolean urgent) {
		return sendRequest(new RequestPacket((short) 7, null, null,
				null, null), listener, tag, urgent);
	}

	/**
	 * Type 8 request sent from the QS step; its PC reply continues the login chain.
	 */
	public final int sendCapabilityRequest(ResultListener listener, int tag,
			boolean urgent) {
		return sendRequest(new RequestPacket((short) 8, null, null,
				null, null), listener, tag, urgent);
	}

	public final int sendAddNick(String list, String nick, String target,
			ResultListener listener, int tag, boolean urgent) {
		return sendListManage("AddNickList", AppConfig.formatAddress(list),
				nick, target, listener, tag, urgent);
	}

	public final int sendRemoveNick(String list, String nick, String target,
			ResultListener listener, int tag, boolean urgent) {
		return sendListManage("RemoveNickList", AppConfig.formatAddress(list), nick, target, listener, tag,
				urgent);
	}

	/**
	 * The screen name is formatted here as well. LG calls this with an empty command, and the ML
	 * reply then carries the list's members.
	 */
	private final int sendListManage(String command, String screenName, String nick,
			String target, ResultListener listener, int tag, boolean urgent) {
		return sendRequest(new RequestPacket((short) 13,
				new String[] { command, AppConfig.formatAddress(screenName), nick, target }, null,
				null, null), listener, tag, urgent);
	}

	/**
	 * Type 14 packet; LG sends it with no listener, so its reply is never seen by onComplete.
	 */
	public final int sendCreateList(String listId, ResultListener listener,
			int tag, boolean urgent) {
		return sendRequest(new RequestPacket((short) 14,
				new String[] { AppConfig.formatAddress(listId) }, null, null, null),
				listener, tag, urgent);
	}

	/**
	 * The four booleans are, in order, hidden and whether availability, status and client type are
	 * sent.
	 */
	public final int sendProfileUpdate(String user, String availability, String awayInfo,
			String statusText, String clientType, boolean hidden,
			String alias, boolean sendAvailability, boolean sendStatus, boolean sendClient,
			ResultListener listener, int tag, boolean urgent) {
		return sendRequest(new RequestPacket((short) 15, new String[] {
				user, availability, awayInfo, statusText, clientType, alias }, null, new boolean[] { hidden, sendAvailability,
				sendStatus, sendClient }, null), listener, tag, urgent);
	}

	/**
	 * A single user or whole lists can be named; null lists stay null after normalizeNames.
	 */
	public final int sendSubscribePresence(String user, String[] lists,
			ResultListener listener, int tag, boolean urgent) {
		return sendRequest(new RequestPacket((short) 16,
				new String[] { user }, null, null,
				new Object[] { normalizeNames(lists) }),
				listener, tag, urgent);
	}

	public final int sendUnsubscribePresence(String user, String[] lists,
			ResultListener listener, int tag, boolean urgent) {
		return sendRequest(new RequestPacket((short) 17,
				new String[] { user }, null, null,
				new Object[] { normalizeNames(lists) }), listener, tag,
				urgent);
	}

	/**
	 * Also used for the account's own presence, with the user given and no lists.
	 */
	private final int sendGetPresence(String user, String[] lists,
			ResultListener listener, int tag, boolean urgent) {
		return sendRequest(new RequestPacket((short) 18,
				new String[] { user }, null, null,
				new Object[] { normalizeNames(lists) }),
				listener, tag, urgent);
	}

	/**
	 * With tag 3 the recipient is registered under the packet id, so the reply handler can report
	 * a failure into that conversation.
	 */
	public final int sendMessage(String sender, String recipient, String contentType,
			String content, String encoding, ResultListener listener, int tag, boolean urgent) {
		RequestPacket packet = new RequestPacket((short) 19,
				new String[] { sender, recipient, contentType, content, encoding }, null, null, null);
		lastCommandId = packet.id;
		if (tag == 3)
			pendingRequests.put(packet.id, recipient);
		int requestHash = sendRequest(packet, listener, tag, urgent);
		// a refused send gets no reply that would take its entry out
		if (requestHash == -1)
			pendingRequests.remove(packet.id);
		return requestHash;
	}

	public final int sendGetBlockedList(ResultListener listener, int tag,
			boolean urgent) {
		return sendRequest(new RequestPacket((short) 20, null, null,
				null, null), listener, tag, urgent);
	}

	public final int sendDenyBuddy(String user,
			ResultListener listener, int tag, boolean urgent) {
		return sendPrivacy(true, true, user, listener, tag, urgent);
	}

	public final int sendAllowBuddy(String user,
			ResultListener listener, int tag, boolean urgent) {
		return sendPrivacy(true, false, user, listener, tag, urgent);
	}

	/**
	 * Type 21 packet; deny and allow differ only in the second flag.
	 */
	private final int sendPrivacy(boolean enable, boolean deny, String user,
			ResultListener listener, int tag, boolean urgent) {
		return sendRequest(new RequestPacket((short) 21,
				new String[] { user }, null, new boolean[] { enable, deny },
				null), listener, tag, urgent);
	}

	/**
	 * Type 22 packet pairing the server transaction id with the message id.
	 */
	public final int sendMessageDelivered(String requestId, String value,
			ResultListener listener, int tag, boolean urgent) {
		return sendRequest(new RequestPacket((short) 22, new String[] {
				requestId, value }, null, null, null), listener, tag, urgent);
	}

	/**
	 * Called when the application ends: saves, stops the wake-up channels and the transport. The
	 * session id (key 3) stays stored, so the next start can restore the session.
	 */
	public final void close() {
		disconnect();
		if (display.flagFormat != null)
			switchCirChannels(AppConfig.getIntSetting((short) 34), false);
		transport.clearQueues(true);
	}

	/**
	 * Sort order stored under key 13.
	 */
	public final int getSortOrder() {
		return AppConfig.getIntSetting((short) 13);
	}

	/**
	 * True when either idle roster refresh (136) or ping (137) is on.
	 */
	public final boolean isRefreshEnabled() {
		return AppConfig.getBoolSetting((short) 136) || AppConfig.getBoolSetting((short) 137);
	}

	/**
	 * Runs on the thread started by endSession. It stops the channels when FlagFormat exists,
	 * stops the transport and clears worker.
	 */
	public final void run() {
		if (display.flagFormat != null)
			switchCirChannels(AppConfig.getIntSetting((short) 34), false);
		transport.stop();
		worker = null;
	}

}
