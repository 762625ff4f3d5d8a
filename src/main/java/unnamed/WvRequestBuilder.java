/*
 * Builds the XML request and response messages of a session-based instant messaging protocol and
 * returns them as bytes. Each build method assembles its payload from nested strings made by
 * xmlElement and passes it to wrapRequest or wrapTransaction. wrapEnvelope then adds the session
 * and transaction descriptors, the namespaces and the XML declaration, and StringUtil.toBytes
 * converts the result. Requests reuse the inherited transactionId and sessionId, so one builder
 * stamps the same transaction id on every request. Only the login request goes out as an outband
 * session without a session id. User values pass through escapeXml, and user ids are prefixed and
 * lowercased by normalizeUserId.
 */
package unnamed;

public final class WvRequestBuilder extends RequestBase {

  public WvRequestBuilder(String transactionId) {
    super(transactionId);
  }

  public final byte[] buildLoginRequest(String userName, String password,
      String[] digestSchema, String digestBytes, String timeToLive,
      String device, String loginTokenAutoLogin) {
    // The user id is normalized before escaping, so "Bob" is sent as "wv:bob".
    String login = xmlElement("UserID", escapeXml(normalizeUserId(userName)));

    login = login.concat(xmlElement("ClientID", getClientUrl()));
    // on network type 2 the password is only sent when there is no login token
    if (!StringUtil.isEmpty(password)
        && ((AppConfig.isNetworkType2()
            && StringUtil.isEmpty(loginTokenAutoLogin))
            || (!AppConfig.isNetworkType2()))) {
      login = login.concat(xmlElement("Password", escapeXml(password)));
    }

    if (digestSchema != null) {
      for (int i = 0; i < digestSchema.length; i++)
        login = login.concat(xmlElement("DigestSchema", escapeXml(digestSchema[i])));
    }

    if (!StringUtil.isEmpty(digestBytes)) {
      login = login.concat(xmlElement("DigestBytes", escapeXml(digestBytes)));
    }

    // timeToLive has its length read directly and must not be null; an empty string leaves the
    // element out.
    if (timeToLive.length() > 0) {
      login = login.concat(xmlElement("TimeToLive", escapeXml(timeToLive)));
    }

    // Every login sends the same fixed session cookie.
    login = login.concat(xmlElement("SessionCookie", "123467"));

    // network type 2
    String extblock = "";
    // On network type 2 an extension block carries either an auto-login element built from device,
    // or the login token when one is given; on other networks extblock stays empty.
    if (AppConfig.isNetworkType2()) {
      if (StringUtil.isEmpty(loginTokenAutoLogin))
        extblock += xmlElementWithAttr("ExtBlock"
            , xmlElement("Auto-Login", escapeXml(device))
            , "xmlns=\"yahoo/V1.0\"");
      else
        extblock += xmlElementWithAttr("ExtBlock"
            , xmlElement("Login-Token", escapeXml(loginTokenAutoLogin))
            , "xmlns=\"yahoo/V1.0\"");
    }

    // wrap all in env
    return wrapEnvelope("Login-Request", login, "Request", transactionId, true
        , extblock);
  }

  public final byte[] buildCapabilityRequest() {
    String xml = xmlElement("ClientID", getClientUrl());

    // The capabilities are fixed except the last entry, which FlagFormat builds from the channel
    // mask under key 123 that the connection settings form edits.
    String caps = xmlElement("ClientType", "MOBILE_PHONE");
    caps += xmlElement("InitialDeliveryMethod", "P");
    caps += xmlElement("AcceptedContentType", "text/plain");
    caps += xmlElement("AcceptedContentLength", "61440");
    caps += xmlElement("SupportedBearer", "HTTP");
    caps += xmlElement("MultiTrans", "5");
    caps += xmlElement("ParserSize", "98304");
    caps += FlagFormat.format(AppConfig.getIntSetting((short) 123), true);

    return wrapRequest("ClientCapability-Request", xml
        + xmlElement("CapabilityList", caps));
  }

  public final byte[] buildServiceRequest() {
    String clientID = xmlElement("ClientID", getClientUrl());
    StringBuffer wvcfsp = new StringBuffer();
    // The buffer is empty here, so FundamentalFeat is written as a self-closing element, like the
    // three feature elements after it.
    String functions = xmlElement("FundamentalFeat", wvcfsp.toString());

    functions += xmlElement("PresenceFeat", "");
    functions += xmlElement("IMFeat", "");
    functions += xmlElement("GroupFeat", "");

    functions = xmlElement("WVCSPFeat", functions);
    functions = xmlElement("Functions", functions);

    String caps = xmlElement("AllFunctionsRequest", "T");
    return wrapRequest("Service-Request", clientID + functions + caps);
  }

  public final byte[] buildKeepAliveRequest(String timeToLive) {
    // An empty timeToLive gives empty content, which wrapRequest still wraps as a self-closing
    // KeepAlive-Request element.
    return wrapRequest("KeepAlive-Request",
        timeToLive.length() > 0 ? xmlElement("TimeToLive", escapeXml(timeToLive)) : "");
  }

  public final byte[] buildPresenceAuthRequest(String userName, boolean permission) {
    // The user name is escaped but not normalized here; Acceptance carries T or F.
    return wrapRequest("PresenceAuth-User", xmlElement("UserID", escapeXml(userName))
        + xmlElement("Acceptance", boolToFlag(permission)));
  }

  public final byte[] buildGetListRequest() {
    return wrapRequest("GetList-Request", "");
  }

  public final byte[] buildLogoutRequest(boolean session1) {
    return wrapRequest("Logout-Request", "");
  }

  public final byte[] buildPollingRequest(String session) {

    return wrapRequest("Polling-Request", "");
  }

  public final byte[] buildInviteResponse(String GroupIdToAdd, String IDintreated,
      String ScreenNameIntreated, String statusMessage, boolean response) {
    StringBuffer inv = new StringBuffer(xmlElement("InviteID", escapeXml(IDintreated)));
    inv.append(xmlElement("Acceptance", boolToFlag(response)));
    inv.append(xmlElement("ResponseNote", ""));

    // The ScreenName block, which pairs the screen name with the group, is added only when a group
    // id is given.
    if (GroupIdToAdd != null) {
      StringBuffer ScreenName = new StringBuffer();
      ScreenName.append(xmlElement("SName", escapeXml(ScreenNameIntreated)));
      ScreenName.append(xmlElement("GroupID", escapeXml(GroupIdToAdd)));
      inv.append(xmlElement("ScreenName", ScreenName.toString()));
    }
    return wrapRequest("InviteUser-Response", inv.toString());
  }

  public final byte[] buildInviteRequest(String InviteType, String GroupID,
      String InviteNote, String[] recipient, String Sname) {
    // The invite id reuses this builder's transaction id.
    StringBuffer inv = new StringBuffer(xmlElement("InviteID", transactionId));
    inv.append(xmlElement("InviteType", escapeXml(InviteType)));
    int i;

    StringBuffer bufferOfReceivers = new StringBuffer("");
    // Null recipients are skipped; if all are null or the array is empty, an empty Recipient
    // element is still sent.
    for (i = 0; i < recipient.length; i++)
      if (recipient[i] != null)
        bufferOfReceivers.append(
            xmlElement("User", xmlElement("UserID", escapeXml(recipient[i]))));

    inv.append(xmlElement("Recipient", bufferOfReceivers.toString()));

    if (GroupID != null)
      inv.append(xmlElement("GroupID", escapeXml(GroupID)));

    inv.append(xmlElement("InviteNote", escapeXml(InviteNote)));

    if (GroupID != null) {
      StringBuffer ScreenName = new StringBuffer();
      ScreenName.append(xmlElement("SName", escapeXml(Sname)));
      ScreenName.append(xmlElement("GroupID", escapeXml(GroupID)));
      inv.append(xmlElement("ScreenName", ScreenName.toString()));
    }

    inv.append(xmlElement("Validity", "600"));
    return wrapRequest("Invite-Request", inv.toString());
  }

  public final byte[] buildCancelInviteRequest(String invitedFromID, String InviteNote,
      String[] recipient) {
    // As in buildInviteRequest, null recipients are skipped and an empty Recipient element remains
    // when none are left.
    StringBuffer inv = new StringBuffer(xmlElement("InviteID", escapeXml(invitedFromID)));
    int i;
    StringBuffer bufferOfReceivers = new StringBuffer("");
    for (i = 0; i < recipient.length; i++)
      if (recipient[i] != null)
        bufferOfReceivers.append(xmlElement("User", xmlElement("UserID"
          , escapeXml(recipient[i]))));

    inv.append(xmlElement("Recipient", bufferOfReceivers.toString()));
    inv.append(xmlElement("InviteNote", escapeXml(InviteNote)));
    return wrapRequest("CancelInvite-Request", inv.toString());
  }

  /**
   * Acknowledges a server transaction: it is sent as a Response under the server's transId with a
   * fixed 200 OK result.
   */
  public final byte[] buildStatusResponse(String transId) {
    String statusXML = xmlElement("Code", "200")
          + xmlElement("Description", "OK");

    return wrapTransaction("Status", xmlElement("Result", statusXML)
        , "Response", transId, false);
  }

  public final byte[] buildContactListManage(String action, String receivedFrom,
      String receivedFromId, String referredIdentity) {

    // Adds the prefix when missing but, unlike normalizeUserId, keeps the case.
    if (!receivedFrom.startsWith("wv:"))
      receivedFrom = "wv:" + receivedFrom;
    String cl = xmlElement("ContactList", escapeXml(receivedFrom));

    String env = "";
    // Only AddNickList and RemoveNickList add content; any other action, or none, sends just the
    // ContactList element. A non-empty receivedFromId is paired with the user id inside a NickName
    // element.
    if (!isEmptyString(action)) {
      if (action.equals("AddNickList")) {
        if (isEmptyString(receivedFromId))
          env += xmlElement("AddNickList", xmlElement("UserID"
            , escapeXml(referredIdentity)));
        else
          env += xmlElement("AddNickList"
            , xmlElement("NickName", xmlElement("Name", escapeXml(receivedFromId))
              + xmlElement("UserID", escapeXml(referredIdentity))));
      } else if (action.equals("RemoveNickList")) {
        env += xmlElement("RemoveNickList", xmlElement("UserID"
          , escapeXml(referredIdentity)));
      }
    }

    return wrapRequest("ListManage-Request", cl + env);
  }

  public final byte[] buildCreateList(String listName) {
    return wrapRequest("CreateList-Request"
        , xmlElement("ContactList", escapeXml(addWvPrefix(listName))));
  }

  public final byte[] buildDeleteList(String listName) {
    return wrapRequest("DeleteList-Request"
        , xmlElement("ContactList", escapeXml(addWvPrefix(listName))));
  }

  public final byte[] buildPresenceUpdate(String OnlineStatus
    , String availability, String aliasValue, String statusText, String nickname
    , boolean contactList, String mobileNumber, boolean selfClientID
      , boolean isSelfMute, boolean tones) {
    String content = "";

    // a status text is sent in place of the other presence values
    if (statusText != null && statusText.length() > 0) {
      String Qualifier = xmlElement("Qualifier", "T");
      String aliasStatus = xmlElement("PresenceValue", escapeXml(statusText));
      content += xmlElement("StatusText", Qualifier + aliasStatus);
    } else {
      if (!isEmptyString(OnlineStatus)) {
        content += xmlElement("OnlineStatus",
          xmlElement("Qualifier", "T") + xmlElement("PresenceValue",
            escapeXml(OnlineStatus)));
      }

      if (selfClientID)
        content += xmlElement("ClientInfo",
          xmlElement("Qualifier", "T") + xmlElement("ClientType",
            "MOBILE_PHONE"));

      if (!isEmptyString(availability))
        content += xmlElement("UserAvailability",
          xmlElement("Qualifier", "T") + xmlElement("PresenceValue"
              , escapeXml(availability)));
    }

    // Alias is added whenever OnlineStatus is set, also in the status-text branch; an empty
    // aliasValue gives a self-closing PresenceValue.
    if (!isEmptyString(OnlineStatus)) {
      content += xmlElement("Alias", xmlElement("Qualifier", "T")
        + xmlElement("PresenceValue", escapeXml(aliasValue)));
    }

    content = xmlElementWithAttr("PresenceSubList"
        , content, getPresenceNamespace());
    return wrapRequest("UpdatePresence-Request", content);
  }

  public final byte[] buildSubscribePresence(String userName, String[] contactList) {
    // Subscribes to three attributes; buildGetPresence asks for the same three plus Alias.
    String[] wv = new String[3];
    int i = 0;
    wv[i++] = "OnlineStatus";
    wv[i++] = "ClientInfo";
    wv[i] = "UserAvailability";
    return buildPresenceSubscription(userName, true, contactList, wv);
  }

  public final byte[] buildGetPresence(String listName, String[] listNames) {
    String[] wv = new String[4];
    int i = 0;
    wv[i++] = "OnlineStatus";
    wv[i++] = "ClientInfo";
    wv[i++] = "UserAvailability";
    wv[i] = "Alias";
    return buildPresenceSubscription(listName, false, listNames, wv);
  }

  private final byte[] buildPresenceSubscription(String listName
    , boolean subscribePresence, String[] contactList, String[] attrNames) {
    String userInformation = null;

    // An empty listName targets contact lists instead, with each entry becoming a prefixed
    // ContactList element; otherwise a single User element with the normalized id is sent.
    if (StringUtil.isEmpty(listName)) {
      StringBuffer lists = new StringBuffer();
      for (int i = 0; i < contactList.length; i++)
        lists.append(xmlElement("ContactList", escapeXml(addWvPrefix(contactList[i]))));

      userInformation = lists.toString();
    } else
      userInformation = xmlElement("User"
        , xmlElement("UserID", escapeXml(normalizeUserId(listName))));

    String attributeList = "";
    if (attrNames != null) {
      for (int i = 0; i < attrNames.length; i++)
        attributeList += xmlElement(attrNames[i], "");
    }

    // Each attribute is an empty element, so the subscribe set reads
    // <OnlineStatus/><ClientInfo/><UserAvailability/> inside PresenceSubList.
    String attributeList2 = xmlElementWithAttr("PresenceSubList"
        , attributeList, getPresenceNamespace());

    if (subscribePresence)
      return wrapRequest("SubscribePresence-Request", userInformation
          + attributeList2);
    return wrapRequest("GetPresence-Request", userInformation + attributeList2);
  }

  public final byte[] buildUnsubscribePresence(String userName, String[] userNames) {
    String contentTag = null;
    if (StringUtil.isEmpty(userName)) {
      StringBuffer contentList = new StringBuffer();
      // The lists are written in reverse array order: for names "a" and "b" the output holds wv:b
      // before wv:a.
      for (int i = userNames.length - 1; i >= 0; i--)
        contentList.append(
          xmlElement("ContactList", escapeXml(addWvPrefix(userNames[i]))));

      contentTag = contentList.toString();
    } else
      contentTag = xmlElement("User", xmlElement("UserID"
        , escapeXml(normalizeUserId(userName))));

    return wrapRequest("UnsubscribePresence-Request", contentTag);
  }

  // message emitted from the client
  public final byte[] buildSendMessage(String from, String to, String message
    , String contentType, String contentEncoding) {

    String deliveryReport = xmlElement("DeliveryReport", "F");

    // A null content type or encoding falls back to text/plain and None.
    String msg = xmlElement("ContentType", contentType == null ? "text/plain"
        : escapeXml(contentType));
    msg += xmlElement("ContentEncoding", contentEncoding == null ? "None"
        : escapeXml(contentEncoding));

    // The size counts characters of the unescaped text. For "a&b" it is 3, while ContentData holds
    // "a&amp;b".
    msg += xmlElement("ContentSize", Integer.toString(message.length()));

    // a recipient containing '/' is a group
    String From_Recipient;
    String From_Sender;

    // A group recipient is escaped but not normalized, so its case is kept and no prefix is added;
    // the sender and user recipients are normalized.
    if (to.indexOf("/") != -1) {
      From_Recipient = xmlElement("Recipient"
        , xmlElement("Group", xmlElement("GroupID", escapeXml(to))));
      From_Sender = xmlElement("Sender", xmlElement("User"
        , xmlElement("UserID", escapeXml(normalizeUserId(from)))));
    } else {
      From_Recipient = xmlElement("Recipient", xmlElement("User"
        , xmlElement("UserID", escapeXml(normalizeUserId(to)))));
      From_Sender = xmlElement("Sender", xmlElement("User"
        , xmlElement("UserID", escapeXml(normalizeUserId(from)))));
    }
    String message2 = xmlElement("MessageInfo"
        , msg + From_Recipient + From_Sender
    + xmlElement("Validity", "600"));

    message = escapeXml(message);
    message2 += xmlElement("ContentData", message);

    return wrapRequest("SendMessage-Request", deliveryReport + message2);
  }

  public final byte[] buildMessageDelivered(String msgId, String msgRef) {
    // Like buildStatusResponse, this is a Response whose transaction id is msgId, while MessageID
    // carries msgRef.
    return wrapTransaction("MessageDelivered", xmlElement("MessageID", escapeXml(msgRef)),
        "Response", msgId, false);
  }

  public final byte[] buildGetBlockedList() {
    return wrapRequest("GetBlockedList-Request", "");
  }

  public final byte[] buildBlockByUser(boolean inUse, boolean add, String userId) {
    // Blocks or unblocks one user id; buildBlockList maps the two flags.
    return buildBlockList(inUse, add, "UserID", userId);
  }

  public final byte[] buildSearchRequest(String searchElement1, String searchElement2,
      int maxMatch, String searchId, int searchIndex) {
    StringBuffer searchPair = new StringBuffer();
    // without a search pair the request continues an earlier search
    if (StringUtil.isEmpty(searchElement1) || StringUtil.isEmpty(searchElement2)) {
      // Sends the earlier SearchID and the result index to resume from; maxMatch is not used in
      // this branch.
      searchPair.append(xmlElement("SearchID", escapeXml(searchId)));
      searchPair.append(xmlElement("SearchIndex", String.valueOf(searchIndex)));
    } else {
      StringBuffer SearchElement = new StringBuffer(
          xmlElement("SearchElement", escapeXml(searchElement1)));

      SearchElement.append(xmlElement("SearchString", escapeXml(searchElement2)));
      searchPair.append(xmlElement("SearchPairList", SearchElement.toString()));
      searchPair.append(xmlElement("SearchLimit", String.valueOf(maxMatch)));
    }

    return wrapRequest("Search-Request", searchPair.toString());
  }

  public final byte[] buildStopSearch(String searchId) {
    return wrapRequest("StopSearch-Request", xmlElement("SearchID", escapeXml(searchId)));

  }

  // support methods
  public static final String boolToFlag(boolean b) {
    return (b ? "T" : "F");
  }

  private byte[] wrapRequest(String type, String content) {
    // Every ordinary request goes out under this builder's transactionId as an inband session.
    return wrapTransaction(type, content, "Request", transactionId, false);
  }

  private byte[] wrapTransaction(String type, String content, String trMode,
      String transId, boolean clientRequest) {
    return wrapEnvelope(type, content, trMode, transId, clientRequest, "");
  }

  private byte[] wrapEnvelope(String type, String content, String trMode,
      String transId, boolean clientRequest, String extblock) {
    String sessionDescriptor = null;

    // Outband sessions carry no SessionID, so the login can be built before a session exists;
    // every other message includes sessionId, escaped.
    if (clientRequest) {
      sessionDescriptor = xmlElement("SessionDescriptor", xmlElement(
        "SessionType", "Outband"));
    } else {
      sessionDescriptor = xmlElement("SessionDescriptor",
        xmlElement("SessionType", "Inband")
          + xmlElement("SessionID", escapeXml(this.sessionId)));
    }

    String tDescriptor = xmlElement("TransactionDescriptor",
      xmlElement("TransactionMode", trMode) + xmlElement("TransactionID"
          , escapeXml(transId)));

    // The payload element is named by type and sits inside TransactionContent with the transaction
    // namespace; extblock follows it within Transaction.
    String tContent = xmlElementWithAttr("TransactionContent", xmlElement(type
      , content), getTransactionNamespace());

    String transaction = xmlElement("Transaction",
      tDescriptor + tContent + extblock);

    content = xmlElementWithAttr("WV-CSP-Message",
        xmlElement("Session", sessionDescriptor + transaction),
        getCspNamespace());

    // The XML declaration is added last, in front of the root element.
    content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + content;

    return StringUtil.toBytes(content);
  }

  private static String xmlElement(String elementName, String text) {
    return xmlElementWithAttr(elementName, text, "");
  }

  private static String xmlElementWithAttr(String elementName, String text,
      String attributes) {
    StringBuffer xml = new StringBuffer();
    xml.append("<").append(elementName);
    if (!StringUtil.isEmpty(attributes))
      xml.append(" ").append(attributes);

    // Text that StringUtil.isEmpty reports as empty gives a self-closing tag:
    // xmlElement("Polling-Request", "") yields <Polling-Request/>.
    if (StringUtil.isEmpty(text)) {
      // empty element
      xml.append("/>");
    } else {
      // The text is inserted unchanged, because callers escape values first and nested element
      // strings must not be escaped again.
      xml.append(">").append(text).append("</").append(elementName).append(">");
    }
    return xml.toString();
  }

  // support methods
  private final static boolean isEmptyString(String string) {
    if (string == null || string.length() == 0)
      return true;
    else
      return false;
  }

  private final byte[] buildBlockList(boolean blockList, boolean singleElement,
      String entityName, String entityValue) {
    String content = xmlElement("InUse", boolToFlag(blockList));
    // singleElement selects AddList when true and RemoveList when false; blockList becomes InUse T
    // or F.
    content += xmlElement(singleElement ? "AddList" : "RemoveList"
        , xmlElement(entityName, escapeXml(entityValue)));
    return wrapRequest("BlockEntity-Request", xmlElement("BlockList", content));

  }

  // utility methods
  private final String getClientUrl() {
    // ClientID carries the client id setting, key 134, which the connection settings form edits.
    return xmlElement("URL", escapeXml(AppConfig.getSetting((short) 134)));
  }

  private final String getPresenceNamespace() {
    return "xmlns=\"http://www.wireless-village.org/PA1.1\"";
  }

  private final String getTransactionNamespace() {
    return "xmlns=\"http://www.wireless-village.org/TRC1.1\"";
  }

  private final String getCspNamespace() {
    return "xmlns=\"http://www.wireless-village.org/CSP1.1\"";
  }

  private final static String normalizeUserId(String id) {
    // "Bob" becomes "wv:bob", and "wv:Bob" keeps its prefix and also becomes "wv:bob".
    return addWvPrefix(id).toLowerCase();
  }

  private final static String addWvPrefix(String id) {
    // The prefix check is case-sensitive.
    return id.startsWith("wv:") ? id : "wv:" + id;
  }

  /**
   * Null is returned as null. Ampersands are escaped too, so already escaped text is escaped
   * again: "&amp;" becomes "&amp;amp;".
   */
  private static String escapeXml(String text) {
    if (text == null)
      return null;
    StringBuffer sb = new StringBuffer();
    int len = text.length();
    for (int i = 0; i < len; i++) {
      char c = text.charAt(i);
      switch (c) {
      case '&':
        sb.append("&amp;");
        break;

      case '<':
        sb.append("&lt;");
        break;

      case '>':
        sb.append("&gt;");
        break;

      // Apostrophes and quotes are escaped as well, so the result can also go inside attribute
      // values.
      case '\'':
        sb.append("&apos;");
        break;

      case '"':
        sb.append("&quot;");
        break;

      default:
        sb.append(c);
        break;
      }
    }

    return sb.toString();
  }
}
