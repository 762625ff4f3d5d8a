package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

/**
 * Transport layer that queues transactions, sends them over HTTP and keeps
 * per-label cookies in a record file.
 */
public final class HttpTransport {
    // constants
    public static short lastConnMode = 0;
    public static short lastRequestMode = 0;
    private static final short STATE_IDLE = 0;
    private static final short STATE_ACTIVE = 1;

    // execution state
    public static boolean idle = true;
    private Worker pollWorker;
    private Worker transactionWorker;

    // queues
    private Vector pendingTransactions = null;
    private Vector pendingRequests = null;

    // connection objects
    private short connMode;
    private String currentUrl;
    private Connection connection;
    private InputStream inputStream;
    private OutputStream outputStream;

    // Singleton data
    private static HttpTransport instance;

    public AppContext context = null;
    private short state = STATE_IDLE;
    private Object lock = new Object();

    public ListEntry currentTransaction = null;

    /**
     * Response text that follows this marker is taken as the MDN.
     */
    public static String authRequiredMarker = "WV12RL1 ST=(401,\"Further authorization required\") NO=";

    // cookie data
    private static String cookieRecordKey = "COOKF";

    private boolean cookiesDirty;

    private String mdn = null;
    private static String[] cookieNames;
    private String[][] cookieExtras = null;
    private String[] cookieTokens;
    private String[] cookieHosts;
    private boolean[] cookieSecure;
    private static final short MAX_COOKIES = 2;

    // Number of leading header items in each stored cookie record
    private short headerFieldCount = 3;
    private String[] activeCookies = null;
    private String activeCookieName = null;
    private short activeCookieIndex = -1;
    private int activeCookieMatch;

    /**
     * Hidden constructor
     * 
     * @param context System context
     */
    private HttpTransport(AppContext context) {
        this.context = context;

        pendingTransactions = new Vector(1, 1);
        pendingRequests = new Vector(2, 2);

        // Restore the connection modes
        String prefItem = StringUtil.getAppProperty("NetConnMode", lastConnMode + ";" + lastRequestMode);

        String[] components = StringUtil.splitList(prefItem);
        // The setting holds the connection mode and request mode joined by ';', as in the default
        // value. A missing or unparsable part keeps the current value.
        lastConnMode = (short) StringUtil.parseInt(components[0], lastConnMode);
        lastRequestMode = (short) StringUtil.parseInt(components[1], lastRequestMode);
        loadCookies();
        new ConnectionMonitor();
    }

    public static final synchronized HttpTransport getInstance(AppContext context) {
        if (instance != null) {
            // Later calls keep the existing instance and only swap its context.
            instance.context = context;
        } 
        else {
            instance = new HttpTransport(context);
        }

        return instance;
    }

    /**
     * Empty values never replace an MDN that is already known.
     */
    private void setMdn(String newMdn) {
        if (!StringUtil.isEmpty(newMdn)) {
            mdn = newMdn;
        }
    }

    /**
     * Restore cookies from file system
     */
    private void loadCookies() {
        // Initialize the cookie arrays
        cookieExtras = new String[MAX_COOKIES][];
        cookieTokens = new String[MAX_COOKIES];
        cookieHosts = new String[MAX_COOKIES];
        cookieSecure = new boolean[MAX_COOKIES];
        cookieNames = new String[0];

        // Read the cookie file, if any
        RecordFile cookieFile = new RecordFile("HTTPCOOKIES", 2048, 2048, false, "!@$234*@_MISC_TRANSPORT");
        cookieNames = cookieFile.readEntries(cookieRecordKey);
        // At most MAX_COOKIES records are loaded, even when the name list is longer.
        int cookieCount = ((cookieNames == null) ? 0 : Math.min(cookieNames.length, MAX_COOKIES));

        // Load each record to memory
        for (int i = 0; i < cookieCount; i++) {
            String[] items = cookieFile.readEntries(cookieNames[i]);
            // Each record must hold the three header items (token, host, secure flag) before its
            // URL/value pairs. For example, a 5-item record gives one pair.
            cookieExtras[i] = new String[items.length - headerFieldCount];
            cookieTokens[i] = items[0];
            cookieHosts[i] = items[1];
            cookieSecure[i] = items[2].equals("T");
            System.arraycopy(items, headerFieldCount, cookieExtras[i], 0, cookieExtras[i].length);
        }

        cookieFile.close();
    }

    /**
     * Save the cookies to the file system if they changed
     */
    private void saveCookies() {
        // Write the file
        if (cookiesDirty) {
            cookiesDirty = false;
            RecordFile cookieFile = new RecordFile("HTTPCOOKIES", 2048, 2048, true, "!@$234*@_MISC_TRANSPORT");
            cookieFile.writeEntries(cookieRecordKey, cookieNames);

            for (int i = 0; i < cookieNames.length && i < MAX_COOKIES; i++) {
                // The header items are written first and the pairs appended after them, in the
                // layout loadCookies reads back.
                cookieFile.writeEntries(cookieNames[i], new String[] { cookieTokens[i], cookieHosts[i], (cookieSecure[i]) ? "T" : "F" });
                cookieFile.append(cookieNames[i], cookieExtras[i]);
            }

            cookieFile.close();
        }
    }

    /**
     * Only a cookie stored with the "T" flag is saved. Updating any other cookie also clears a
     * pending save.
     */
    private void updateCookieFlag() {
        // Determine whether a save action is required
        if (cookieSecure[activeCookieIndex]) {
            cookiesDirty = true;
        } 
        else {
            cookiesDirty = false;
        }
    }

    public final boolean start() {
        // Start the workers
        if (state == STATE_ACTIVE) {
            return true;
        }

        idle = false;
        if (pollWorker == null) {
            pollWorker = startWorker(Worker.QUEUE);
        }

        if (transactionWorker == null) {
            transactionWorker = startWorker(Worker.TRANSACTIONS);
        }

        state = STATE_ACTIVE;
        return true;
    }

    public final void stop() {
        clearQueues(false);
    }

    public final void clearQueues(boolean force) {
        // Stop all operations
        if (force || context.isInteractive()) {
            pendingRequests.removeAllElements();
            pendingTransactions.removeAllElements();
            idle = true;

            if (pollWorker != null) {
                pollWorker.stop();
                pollWorker = null;
            }

            if (transactionWorker != null) {
                transactionWorker.stop();
                transactionWorker = null;
            }

            // Cookies are saved before the connection is closed, and only when flagged dirty.
            saveCookies();
            closeConnection();
            state = STATE_IDLE;
        }
    }

    private Worker startWorker(int type) {
        Worker worker = new Worker(this, type);

        Thread runner = new Thread(worker);
        runner.setPriority(Thread.MIN_PRIORITY);
        runner.start();

        // Give the thread time to initialize
        try {
            // This pause gives the new thread a moment to start before the caller continues.
            Thread.sleep(100);
        } 
        catch (InterruptedException e) {
        }
        return worker;
    }

    private void processTransactions(Worker worker) {
        byte[] sendData = null;
        ListEntry pendingTransaction;
        Object receivedData;
        int errorCode;

        // Run the loop while the worker remains active
        while (!worker.stopped) {
            pendingTransaction = null;
            receivedData = null;
            errorCode = -1;

            // Get each item from the transaction queue until empty
            try {
                if (!pendingTransactions.isEmpty()) {
                    // This pause spaces out attempts, including the retries of a failed
                    // transaction.
                    Thread.sleep(200);
                    // If the head is still the transaction from the previous pass, this is a
                    // retry. It keeps the already encoded sendData instead of encoding it again.
                    if (currentTransaction != (ListEntry) pendingTransactions.firstElement()) {
                        pendingTransaction = (ListEntry) pendingTransactions.firstElement();
                        sendData = null;
                        currentTransaction = pendingTransaction;
                    } 
                    else {
                        pendingTransaction = currentTransaction;
                    }

                    // Mark the start of this attempt
                    worker.startTime = System.currentTimeMillis();

                    // Encode the payload once per transaction
                    if (sendData == null) {
                        try {
                            sendData = MessageEncoder.encode(pendingTransaction.sections, pendingTransaction.encoding);
                        } 
                        catch (Throwable e) {
                            sendData = null;
                            if (e instanceof OutOfMemoryError) {
                                StringUtil.freeMemory();

                                try {
                                    sendData = MessageEncoder.encode(pendingTransaction.sections, pendingTransaction.encoding);
                                } 
                                catch (Throwable e2) {
                                    pendingTransaction.listener.onComplete(2010, "", null, pendingTransaction.userData);
                                    sendData = null;
                                }
                            }
                        }
                    }

                    // This is reached when encoding failed for a reason other than memory, or
                    // failed again after freeing memory.
                    if (sendData == null) {
                        errorCode = 2004;
                        throw new IllegalArgumentException("Unsupported transaction, empty " + "send message");
                    }

                    boolean aborted = false;

                    // Communicate to the server
                    try {
                        receivedData = sendRequest(sendData, pendingTransaction, (pendingTransaction.customized && pendingTransaction.label != null));
                    } 
                    catch (Throwable e) {
                        // When failureCode stays 0 and a retry is allowed, the exception is
                        // swallowed. The transaction stays at the head and is sent again on the
                        // next pass.
                        int failureCode = 0;
                        if (e instanceof OutOfMemoryError) {
                            // Out of memory skips the retry logic and is reported as 2010 by the
                            // outer handler.
                            throw e;
                        }
                        aborted = true;

                        // Abort if we're dead
                        if (!worker.stopped) {
                            // Determine the appropriate exception code
                            if (e instanceof IOException && e.toString().indexOf("HTTP") > -1) {
                                // The identifier must be a decimal string. For example, identifier
                                // "3" gives code 200205.
                                failureCode = 200202 + Integer.parseInt(pendingTransaction.identifier);
                            } 
                            else if (e instanceof SecurityException) {
                                failureCode = 2008;
                            }

                            // canRetry increments the transaction's count, so it is called once
                            // per failure. It is reached only while the worker is still running.
                            boolean retry = canRetry(pendingTransaction);
                            if (!retry) {
                                errorCode = 2009;
                                failureCode = 2009;
                            }

                            // Give up on HTTP, security or retry-limit failures
                            if (failureCode != 0) {
                                errorCode = failureCode;
                                throw e;
                            }

                            if (!retry) {
                                errorCode = 2003;
                                throw e;
                            }
                        }
                    }

                    // Parse the result and notify if not aborted
                    if (!aborted && !worker.stopped) {
                        ServerResponse result = null;

                        // Create the response, if we have data to work with
                        if ((receivedData instanceof String && ((String) receivedData).length() > 0) || (receivedData instanceof byte[] && ((byte[]) receivedData).length > 0)) {
                            if (receivedData instanceof String) {
                                result = ServerResponse.parseText((String) receivedData, pendingTransaction.sections);
                            } 
                            else if (receivedData instanceof byte[]) {
                                result = ServerResponse.parseBytes((byte[]) receivedData, pendingTransaction.sections);
                            }
                        }

                        // Clean up the buffer
                        System.gc();

                        // Execute the callback indicator, if any
                        if (pendingTransaction.connection != null) {
                            pendingTransaction.connection.onProgress(null, 80, null, pendingTransaction.userData);
                        }

                        // The transaction stays current while its listener runs, so removeByOwner
                        // called from the callback leaves it in place. It is then removed
                        // explicitly.
                        currentTransaction = pendingTransaction;

                        if (pendingTransaction.listener != null) {
                            pendingTransaction.listener.onComplete(0, "", result, pendingTransaction.userData);
                        }
                        System.gc();
                        currentTransaction = null;
                        removeTransaction(pendingTransaction);
                    }
                } 
                else {
                    pendingTransaction = null;
                    sendData = null;
                }
            } 
            catch (Throwable e) {
                currentTransaction = null;

                if (e instanceof OutOfMemoryError) {
                    errorCode = 2010;
                }
                if (e instanceof IOException) {
                    // Any IOException that gets here replaces the earlier code with 200202 plus
                    // the identifier.
                    errorCode = 200202 + Integer.parseInt(pendingTransaction.identifier);
                }
                // Move to the next item
                if (pendingTransaction != null) {
                    removeTransaction(pendingTransaction);

                    if (pendingTransaction.listener != null) {
                        try {
                            // -1 means no specific code was set, so 2009 is reported.
                            pendingTransaction.listener.onComplete((errorCode != -1) ? errorCode : 2009, "", null, pendingTransaction.userData);
                        } 
                        catch (Exception e2) {
                        }
                    }
                }
            }

            // Reset the worker if not terminated
            if (!worker.stopped) {
                // Clearing startTime stops checkStaleWorker from counting the time between
                // attempts.
                worker.startTime = 0;

                // Sleep if available
                if (!worker.stopped && pendingTransactions.isEmpty()) {
                    worker.pause(0);
                }
            }
        }
    }

    private void processQueue(Worker worker) {
        while (!worker.stopped) {
            try {
                if (!pendingRequests.isEmpty()) {
                    ServerResponse nextItem = (ServerResponse) pendingRequests.firstElement();
                    pendingRequests.removeElement(nextItem);
                }

                if (!worker.stopped) {
                    checkStaleWorker();
                }

                if (!worker.stopped && pendingRequests.isEmpty()) {
                    // The poll interval sets how long after the 90000 ms limit a stale attempt is
                    // noticed.
                    worker.pause((pendingRequests.isEmpty()) ? 10000 : 200);
                }
            } 
            catch (Throwable e) {
            }
        }
    }

    /**
     * retries counts the retries made. With the first try, a transaction is sent at most four times.
     */
    private boolean canRetry(ListEntry clientTransaction) {
        // Allow up to three retries per transaction
        if (clientTransaction.retries < 3) {
            clientTransaction.retries++;
            return true;
        }

        return false;
    }

    private void checkStaleWorker() {
        // Ensure any current call has not overstayed its welcome
        long currentTime = System.currentTimeMillis();

        // An attempt counts as stale once it runs longer than 90000 ms after the startTime set in
        // processTransactions.
        if (transactionWorker != null && transactionWorker.startTime != 0 && currentTime - transactionWorker.startTime > 90000) {
            // The overdue attempt is the current transaction; a positive-level transaction queued
            // meanwhile sits ahead of it at the head. The old worker may be blocked in I/O, so it
            // is only flagged stopped and a fresh worker takes over the queue.
            ListEntry overdue = currentTransaction;
            failTransaction((overdue != null) ? overdue : (ListEntry) pendingTransactions.firstElement());

            if (transactionWorker != null) {
                transactionWorker.stop();
            }

            transactionWorker = startWorker(Worker.TRANSACTIONS);
            return;
        }
    }

    private void failTransaction(ListEntry pendingTransaction) {
        currentTransaction = null;

        removeTransaction(pendingTransaction);

        // Signal the caller accordingly
        if (pendingTransaction.listener != null) {
            try {
                pendingTransaction.listener.onComplete(2001, "", null, pendingTransaction.userData);
            } 
            catch (Exception cancelException) {
            }
        }
    }

    public final void removeTransaction(ListEntry clientTransaction) {
        synchronized (lock) {
            pendingTransactions.removeElement(clientTransaction);
        }
    }

    public final void addTransaction(ListEntry clientTransaction, boolean restart) {
        if (clientTransaction != null) {
            // Start the transport if not already done
            if (restart) {
                this.start();
            }
            // Return now if in shutdown mode
            if (idle) {
                return;
            }

            // Queue the top item
            synchronized (lock) {
                // Items with a positive priority go to the front, so they are the next picked up once
                // the current attempt ends.
                if (clientTransaction.priority > 0) {
                    pendingTransactions.insertElementAt(clientTransaction, 0);
                } 
                else {
                    pendingTransactions.addElement(clientTransaction);
                }
            }

            // Create or awaken the worker
            if (transactionWorker == null) {
                transactionWorker = startWorker(Worker.TRANSACTIONS);
            } 
            else {
                transactionWorker.wake();
            }

            // Execute the callback indicator, if any
            if (clientTransaction.connection != null) {
                clientTransaction.connection.onProgress(null, 15, null, clientTransaction.userData);
            }
        }
    }

    /**
     * Opens a socket connection to the given URL.
     */
    public final synchronized void openSocket(String url) throws Exception {
        SocketConnection socket = null;

        try {
            socket = (SocketConnection) Connector.open(url, Connector.READ_WRITE, true);
            socket.setSocketOption(SocketConnection.LINGER, 0);
            socket.setSocketOption(SocketConnection.DELAY, 5);
            socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
            socket.setSocketOption(SocketConnection.SNDBUF, 4096);
            socket.setSocketOption(SocketConnection.RCVBUF, 8192);
            connection = socket;
            outputStream = ((OutputConnection) socket).openOutputStream();
            inputStream = ((InputConnection) socket).openInputStream();
        } 
        catch (IOException e) {
            // Only an IOException triggers this cleanup. Whatever was opened is closed before the
            // exception is rethrown.
            closeStreams();
            throw e;
        }
    }

    private synchronized void closeStreams() throws IOException {
        try {
            if (outputStream != null) outputStream.close();
            if (inputStream != null) inputStream.close();
            if (connection != null) connection.close();
        } 
        catch (IOException ex) {
            throw ex;
        } 
        finally {
            // The fields are cleared even when a close throws, so the next connect starts without
            // stale streams.
            connection = null;
            inputStream = null;
            outputStream = null;
        }
    }

    private byte[] sendRequest(byte[] buffer, ListEntry clientTransaction, boolean compress) throws Throwable {
        Object[] handshake = new Object[4];
        byte[] sendResult = sendWithRetry(buffer, clientTransaction, compress, handshake);

        // Indicate outgoing flow completed
        if (clientTransaction.connection != null) {
            clientTransaction.connection.onProgress(null, 60, null, clientTransaction.userData);
        }

        return sendResult;
    }

    private byte[] sendWithRetry(byte[] buffer, ListEntry clientTransaction, boolean compress, Object[] results) throws Throwable {
        // Sends an MSISDN query first when needed, then the real request
        boolean refreshCookie = false;
        boolean shouldRetry = false;
        short headerIndex;
        String media = clientTransaction.extra;

        // Determine if an MSISDN query is needed
        if (!DeviceInfo.isMdnAvailable()) {
            // An MSISDN query is sent first only when the device cannot supply the MDN, the
            // transaction carries extra data and no MDN has been learned yet.
            shouldRetry = (!StringUtil.isEmpty(media) && mdn == null);
        }

        byte[] result = null;
        boolean responseOK = true;
        short attempts = 1;

        String url = clientTransaction.url;
        String builtUrl;

        // Select the cookie for this transaction, if any
        selectCookies(clientTransaction);

        // Determine if a refresh of the cookie is needed
        if (compress && !shouldRetry && !hasValidCookie(url, clientTransaction)) {
            refreshCookie = true;
        }

        // Send repeatedly as necessary
        while (attempts > 0) {
            attempts--;

            // Reset the values
            headerIndex = 0;
            builtUrl = null;

            // Choose the URL and mode for this attempt
            if (shouldRetry) {
                clientTransaction.currentLevel = 0;
                url = clientTransaction.getLabel(true);
            } 
            else if (refreshCookie) {
                clientTransaction.currentLevel = clientTransaction.getStatusLevel(true);
            }

            // Connect to the target URL or update the URL as needed
            String[] tag = new String[3];
            try {
                builtUrl = connectWithMode(clientTransaction.currentLevel, url, tag);

                // Socket mode returns no URL, so the previous url is kept.
                switch (clientTransaction.currentLevel) {
                    case 2:
                        // Socket mode returns no URL
                        break;
                    default:
                        if (!StringUtil.isEmpty(builtUrl)) {
                            url = builtUrl;
                        }
                        break;
                }
            } 
            catch (SecurityException se) {
                throw se;
            } 
            catch (Exception e) {
                throw e;
            }

            // Any error is thrown to the caller
            byte[] sendData = buffer;

            if (shouldRetry) {
                sendData = new String("dummyReq").getBytes();
                clientTransaction.setAttribute("Content-Type", "application/msisdn-query");
                clientTransaction.currentLevel = (short) 0;
            } 
            else {
                // Reset the content type
                clientTransaction.setAttribute("Content-Type", clientTransaction.contentType);
            }

            // Build the request header
            String trailer = (sendData == null) ? "GET" : "POST";

            try {
                switch (clientTransaction.currentLevel) {
                    case 0:
                    case 4:
                        result = httpRequest(sendData, trailer, url, clientTransaction, results);
                        break;
                    default:
                        throw new RuntimeException("Unsupported connection mode");
                }
            } 
            catch (Throwable e) {
                closeOnError();
                throw e;
            }

            // Check the response code
            if (results[headerIndex] != null) responseOK = (((Integer) results[headerIndex++]).intValue() == 200);

            // Each attempt closes its connection before the next one opens.
            closeOnError();

            // After the query the loop runs one more time, so a query always makes exactly two
            // sends: the query, then the real request.
            if (shouldRetry) {
                // Send the real request after the MSISDN query
                attempts++;
                shouldRetry = false;
                url = clientTransaction.url;

                // Get a new cookie ready
                selectCookies(clientTransaction);
                // The cookie selection and level are recomputed for the real request, because the
                // query changed url and currentLevel.
                clientTransaction.currentLevel = clientTransaction.getStatusLevel(false);

                // Determine if a refresh of the cookie is needed
                if (compress && !refreshCookie && !hasValidCookie(url, clientTransaction)) {
                    refreshCookie = true;
                }
            }
        }

        return result;
    }

    private String connectWithMode(short mode, String url, String[] components) throws Exception {
        // Adjust the URL for the connection mode
        String buildUrl = buildUrl(url, mode, components);

        // Close the previous connection if the URL or mode changed
        if (currentUrl != null && !(currentUrl.equals(buildUrl))) {
            closeStreams();
        } 
        else if (mode != connMode) {
            // closeOnError reads connMode before it is reassigned below, so it acts on the
            // previous mode.
            closeOnError();
        }

        // Set the connection property
        connMode = mode;
        currentUrl = buildUrl;
        // Cookie rules are matched against the caller's URL, not the rebuilt HTTPS form.
        activeCookieMatch = matchCookieRule(url);

        switch (connMode) {
            case 0:
            case 4:
                return buildUrl;
            case 2:
                // Socket processing is immediate for the Connect
                openSocket(buildUrl);
                return null;
            default:
                throw new IllegalArgumentException("Unsupported connection mode");
        }
    }

    private int matchCookieRule(String url) {
        String[] parsedUrl = new String[3];
        StringUtil.parseUrl(url, parsedUrl);

        // Break out host/domain components
        String host;
        int port = parsedUrl[1].indexOf(":");
        host = parsedUrl[1];

        if (port > -1) {
            host = host.substring(0, port);
        }

        // No cookie selected for this transaction
        if (activeCookies == null) {
            return -1;
        }

        // Cookie entries are stored as URL/value pairs
        for (int i = 0; i < activeCookies.length; i += 2) {
            // Parse the delimited string
            String[] eachItem = new String[3];
            StringUtil.parseUrl(activeCookies[i], eachItem);

            // Match the domain for the cookie/host provided
            port = eachItem[1].indexOf(":");
            String domainName = eachItem[1];

            // Drop the port from the domain
            if (port > -1) {
                domainName = domainName.substring(0, port);
            }

            // Use the cookie value if its domain is a match for the host
            if (host.startsWith(domainName)) {
                // The cookie array holds URL/value pairs, so i + 1 is the value slot of the
                // matched URL. A domain matches when the host starts with it, so host "a.b.c"
                // matches domain "a.b".
                return i + 1;
            }
        }

        return -1;
    }

    private String[] selectCookies(ListEntry clientTransaction) {
        activeCookies = null;
        activeCookieName = null;
        activeCookieIndex = -1;

        // Match the label to a specific cookie; only the first MAX_COOKIES names have a record
        if (clientTransaction.label != null && cookieNames != null) {
            for (int i = 0; i < cookieNames.length && i < MAX_COOKIES; i++) {
                if (cookieNames[i].equals(clientTransaction.label)) {
                    activeCookies = cookieExtras[i];
                    activeCookieName = clientTransaction.label;
                    activeCookieIndex = (short) i;
                    break;
                }
            }
        }

        if (activeCookies == null) {
            activeCookieMatch = -1;
            return null;
        }

        return activeCookies;
    }

    /**
     * Closes streams for plain HTTP and socket modes
     */
    private void closeOnError() {
        try {
            switch (connMode) {
                case 0:
                case 2:
                    closeStreams();
                    break;
                default:
                    break;
            }
        } 
        catch (Exception e) {
        }
    }

    /**
     * Closes streams and connection, ignoring errors
     */
    public final void closeConnection() {
        try {
            closeStreams();
        } 
        catch (Exception e) {
        }
    }

    /**
     * Rebuilds the URL for HTTPS mode to use port 443
     */
    private String buildUrl(String sourceUrl, short mode, String[] locParts) {
        // Return "as is" for plain HTTP
        if (mode == 0) {
            return sourceUrl;
        }

        // Break out the components
        StringUtil.parseUrl(sourceUrl, locParts);

        switch (mode) {
            case 4:
                if (sourceUrl.indexOf("https") == -1) {
                    String path = "";
                    int endHost;

                    // See if the URL has path information
                    if (!StringUtil.isEmpty(locParts[2]) && !locParts[2].equals("/")) {
                        path = locParts[2];
                    }

                    // Bracket the host name
                    endHost = locParts[1].indexOf(":");
                    String hostName = locParts[1];

                    // Forces HTTPS URLs to be on the standard port of the scheme
                    if (endHost > -1) {
                        hostName = hostName.substring(0, endHost);
                    }

                    // Rebuild the HTTPS connection string
                    StringBuffer connectString = new StringBuffer("https://");

                    return connectString.append(hostName).append(":443").append(path).toString();
                }
                return sourceUrl;
            default:
                throw new IllegalArgumentException("Unsupported connection mode");
        }
    }

    private byte[] httpRequest(byte[] payloadData, String method, String url, ListEntry clientTransaction, Object[] results) throws Throwable {
        HttpConnection connection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        int responseCode = -1;
        byte[] response = null;

        // Obtain the HTTP Connection and Streams
        try {
            // Establish (and connect to) an HttpConnection to the specified URL
            int mode;
            if ("POST".equals(method)) {
                mode = Connector.READ_WRITE;
            } 
            else {
                mode = Connector.READ;
            }

            // The third argument asks the platform for timeout exceptions instead of waiting
            // indefinitely.
            connection = (HttpConnection) Connector.open(url, mode, true);

            // Execute the callback indicator, if any
            if (clientTransaction.connection != null) {
                clientTransaction.connection.onProgress(null, 25, null, clientTransaction.userData);
            }

            connection.setRequestMethod(method);
            connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Accept", clientTransaction.contentType);

            if ("POST".equals(method)) {
                // Setting the Content-Language HTTP Header
                connection.setRequestProperty("Content-Language", "en-US");
                // Setting the Content-Type HTTP Header
                connection.setRequestProperty("Content-Type", clientTransaction.contentType);
                String requestProperty = null;
                boolean matchCookie = true;

                // Placeholder for the header name
                StringBuffer headerName;

                // activeCookieMatch points at a value slot, set by matchCookieRule in
                // connectWithMode for this same attempt.
                if (activeCookieMatch != -1 && !StringUtil.isEmpty(requestProperty = activeCookies[activeCookieMatch])) {
                    if (activeCookieName.equals("ozdata")) {
                        // Get the token portion of the cookie value
                        int tokenIndex = requestProperty.indexOf(';');
                        if (tokenIndex > 0) {
                            // Header name is the cookie name with a capitalized
                            // first letter
                            if (!StringUtil.isEmpty(activeCookieName)) {
                                headerName = new StringBuffer(activeCookieName.substring(0, 1).toUpperCase());
                                headerName.append(activeCookieName.substring(1, activeCookieName.length()));
                                // Only the text after the first ';' is sent, which drops the
                                // stored timestamp. For example, "1000;abc" goes out as header
                                // "Ozdata: abc".
                                connection.setRequestProperty(headerName.toString(), requestProperty.substring(tokenIndex + 1));
                                matchCookie = false;
                            }
                        }
                    } 
                    else if (activeCookieName.equals("x-pcs-mdn")) {
                        // Set the MSISDN and mark a proper cookie exists
                        connection.setRequestProperty(activeCookieName, requestProperty);
                        matchCookie = false;
                    }
                }

                // The learned MDN goes out only when no cookie header was set above.
                if (matchCookie && !StringUtil.isEmpty(mdn)) {
                    connection.setRequestProperty("x-pcs-mdn", mdn);
                }
            }

            // Populate the client-supplied HTTP Request Headers
            if (clientTransaction.attributes != null) {
                Enumeration keys = clientTransaction.attributes.keys();

                // Iterate over all the Header keys
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    connection.setRequestProperty(key, (String) clientTransaction.attributes.get(key));
                }
            }

            outputStream = ((OutputConnection) connection).openOutputStream();
            // Send the payload
            outputStream.write(payloadData);

            // Execute the callback indicator, if any
            if (clientTransaction.connection != null) {
                clientTransaction.connection.onProgress(null, 40, null, clientTransaction.userData);
            }

            inputStream = ((InputConnection) connection).openInputStream();

            // Obtain an HTTP Response Code
            int dataLen;
            try {
                responseCode = connection.getResponseCode();
                // getLength returns -1 when the server gives no length, and readResponse then
                // reads to the end of the stream.
                dataLen = (int) ((ContentConnection) connection).getLength();

                // Memory is freed before reading a body announced as larger than 50000 bytes.
                if (dataLen > 50000) StringUtil.freeMemory();
            } 
            catch (Throwable e) {
                throw e;
            }

            results[0] = new Integer(responseCode);
            // The body is read only for HTTP 200, so response stays null for any other code.
            if (responseCode == HttpConnection.HTTP_OK) {
                response = readResponse(inputStream, dataLen);
            }
            // Slot 0 holds the response code, 1 the Location header, 2 a completion flag and 3 the
            // content encoding, falling back to Oz-Content-Encoding.
            results[2] = new Boolean(true);

            // Update the caller with new location
            results[1] = connection.getHeaderField("Location");
            results[3] = connection.getHeaderField("Content-Encoding");
            if (StringUtil.isEmpty((String) results[3])) {
                results[3] = connection.getHeaderField("Oz-Content-Encoding");
            }

            // Identify any MSISDN needed
            String tempMdn = "";
            String queryResponse = (response == null) ? "" : new String(response);
            // Everything after the marker, up to the end of the body, is taken as the MDN.
            int headerEnd = queryResponse.indexOf(authRequiredMarker);
            if (headerEnd > -1) {
                tempMdn = queryResponse.substring(headerEnd + authRequiredMarker.length(), queryResponse.length());
                setMdn(tempMdn);
            }

            if (activeCookieMatch != -1) {
                if (activeCookieName.equals("ozdata")) {
                    // Update cookie value; a reply without the header keeps the stored one
                    String setCookie = connection.getHeaderField("set-" + activeCookieName);
                    if (setCookie != null) {
                        activeCookies[activeCookieMatch] = String.valueOf(System.currentTimeMillis()) + ";" + setCookie;
                        updateCookieFlag();
                    }
                } 
                else if (activeCookieName.equals("x-pcs-mdn")) {
                    if (!StringUtil.isEmpty(tempMdn)) {
                        // Update cookie value
                        activeCookies[activeCookieMatch] = tempMdn;
                        updateCookieFlag();
                    }
                }
            }
        } 
        catch (Throwable e) {
            throw e;
        } 
        finally {
            // These locals shadow the fields of the same name, so only this request's connection
            // is closed and a socket opened by openSocket is left open.
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (connection != null) {
                connection.close();
            }
        }

        return response;
    }

    private byte[] readResponse(InputStream iStream, int length) throws IOException {
        byte[] response = null;

        if (length < 0) {
            // Unknown length: read byte by byte until the end of the stream
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int ich = -1;
            while ((ich = iStream.read()) != -1) {
                baos.write(ich);
            }
            response = baos.toByteArray();
        } 
        else {
            // Known length: read up to that many bytes as they arrive
            ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(length, 8192));
            // Reads go in chunks of at most 4096 bytes and stop early at end of stream. For
            // example, length 10000 reads 4096, 4096 and 1808 bytes, and length 0 returns an empty
            // array.
            byte[] chunk = new byte[Math.min(length, 4096)];
            int read = 0;
            while (read < length) {
                int ich = iStream.read(chunk, 0, Math.min(chunk.length, length - read));
                if (ich == -1) {
                    break;
                }
                baos.write(chunk, 0, ich);
                read += ich;
            }
            response = baos.toByteArray();
        }
        return response;
    }

    private boolean hasValidCookie(String url, ListEntry clientTransaction) {
        // Do nothing if array is null
        if (activeCookies == null) {
            return false;
        }
        // See if this item matches a cookie; entries are URL/value pairs
        for (int i = 0; i < activeCookies.length; i += 2) {
            // Even indices are URL prefixes and odd ones are values, so the array must have an
            // even length.
            if (url.startsWith(activeCookies[i])) {
                String cookieValue = activeCookies[i + 1];

                // See if a cookie value has been assigned to active cookie index
                if (activeCookieMatch != -1) {
                    // Determine the expiration of the cookie
                    if (activeCookieName.equals("ozdata")) {
                        if (StringUtil.isEmpty(cookieValue)) return false;

                        // Get the token portion of the cookie value
                        int tokenIndex = -1;
                        // Without a selected cookie record there is no token, so the expiry check
                        // fails.
                        if (activeCookieIndex > -1) {
                            tokenIndex = cookieValue.indexOf(cookieTokens[activeCookieIndex]);
                        }

                        // The token must sit after index 0, because the value always begins with
                        // the timestamp written when the cookie was updated.
                        if (tokenIndex > 0) {
                            // Look for the duration marker after the token
                            int endDomain = cookieValue.indexOf(cookieHosts[activeCookieIndex], tokenIndex);

                            // Compare the stored time plus duration with now
                            if (endDomain > 0) {
                                try {
                                    int durationBegin = endDomain + cookieHosts[activeCookieIndex].length();
                                    long startTime = Long.parseLong(cookieValue.substring(0, cookieValue.indexOf(';')));
                                    int durationEnd = cookieValue.indexOf(';', durationBegin);
                                    durationEnd = (durationEnd == -1) ? cookieValue.length() : durationEnd;
                                    // The stored value starts with a millisecond timestamp and
                                    // carries the lifetime in seconds after the host marker. For
                                    // example, "1000;tok=A;max=60" with token "tok=" and marker
                                    // "max=" gives a lifetime of 60 s, so the cookie counts as
                                    // valid while the clock reads below 61000 ms.
                                    if (startTime + Integer.parseInt(cookieValue.substring(durationBegin, durationEnd)) * 1000 > System.currentTimeMillis()) {
                                        return true;
                                    } 
                                    else {
                                        return false;
                                    }
                                } 
                                catch (NumberFormatException nfe) {
                                    return false;
                                }
                            }
                        }
                    } 
                    else if (activeCookieName.equals("x-pcs-mdn")) {
                        // For the MDN cookie, any non-empty stored value counts as valid.
                        if (StringUtil.isEmpty(cookieValue)) return false;
                        return true;
                    }
                }

                // Assume the expiration tags are not present
                // or formatted in the expected way
                return false;
            }
        }

        return false;
    }

    /**
     * Removes pending transactions and requests using any supplied listener
     */
    public final void cancelForOwner(Object receiver) {
        if (pendingTransactions != null) removeByOwner(pendingTransactions, receiver);

        if (pendingRequests != null) removeByOwner(pendingRequests, receiver);
    }

    private synchronized void removeByOwner(Vector collection, Object listener) {
        if (listener == null) {
            return;
        }

        ListEntry xaction;

        // The index advances only when nothing was removed, because removal shifts the later
        // elements down. The transaction in flight is never removed here.
        for (int i = 0; i < collection.size();) {
            xaction = (ListEntry) collection.elementAt(i);

            if (xaction.listener == listener && xaction != currentTransaction) {
                collection.removeElement(xaction);
            } 
            else {
                i++;
            }
        }
    }

    /**
     * Matching transactions are appended to the caller's vector under the queue lock.
     */
    public final int collectByOwner(Object listener, Vector collection) {
        ListEntry xaction;

        // Gather matching transactions
        synchronized (lock) {
            for (Enumeration enumer = pendingTransactions.elements(); enumer.hasMoreElements();) {
                xaction = (ListEntry) enumer.nextElement();

                if (xaction.listener == listener) {
                    collection.addElement(xaction);
                }
            }
        }

        // The result counts every element in the caller's vector, including any that were there
        // before the call.
        return collection.size();
    }

    public static final void runTransactions(HttpTransport transport, Worker worker) {
        transport.processTransactions(worker);
    }

    public static final void runQueue(HttpTransport transport, Worker worker) {
        transport.processQueue(worker);
    }

    /**
     * Background worker running either the request queue or the transaction loop
     */
    private final class Worker extends BackgroundTask {
        static final int QUEUE = 1;
        static final int TRANSACTIONS = 2;

        private final HttpTransport owner;

        Worker(HttpTransport transport, int typeCode) {
            super(typeCode);
            owner = transport;
        }

        public final void run() {
            try {
                if (type == QUEUE) {
                    HttpTransport.runQueue(owner, this);
                } 
                else if (type == TRANSACTIONS) {
                    HttpTransport.runTransactions(owner, this);
                }
            } 
            catch (Exception e) {
            }
        }
    }

}
