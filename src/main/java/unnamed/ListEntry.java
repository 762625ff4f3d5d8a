/*
 * Holds one request: its packets, the listener for the result, caller data, an identifier and the
 * connection it uses, plus retry count, url, encoding, priority and content type. Status level and
 * label come in two forms. One is a base level and url set by setBaseInfo; the other, after
 * setDisplayInfo, is a pair of primary and secondary levels and texts chosen by the liveView flag.
 * Optional string attributes are kept in a table created on first use.
 */
package unnamed;

import java.util.Hashtable;

public final class ListEntry {

  public int retries;
  public short encoding;
  public short priority;
  public String url;
  private String primaryText;
  private String secondaryText;
  public RequestPacket[] sections;
  public short currentLevel;
  public String contentType;
  public boolean customized;
  public ResultListener listener;
  /**
   * Seeded from HttpTransport's last request and connection modes at construction, and replaced by
   * setDisplayInfo.
   */
  private short primaryLevel;
  private short secondaryLevel;

  public String label;
  public String extra;
  public Object userData;
  public String identifier;
  public CommandSink connection;
  public Hashtable attributes;

  public ListEntry(RequestPacket[] sections, ResultListener listener, Object data, String identifier, CommandSink connection) {
    this.retries = 0;
    this.encoding = 0;
    this.priority = 0;
    this.url = "";
    this.primaryText = "";
    this.secondaryText = "";
    this.currentLevel = 0;
    this.primaryLevel = HttpTransport.lastRequestMode;
    this.secondaryLevel = HttpTransport.lastConnMode;

    this.connection = connection;
    this.sections = sections;
    this.listener = listener;
    this.userData = data;
    this.identifier = identifier;
  }

  /**
   * The levels are stored first because setBaseInfo takes currentLevel from them: primaryLevel
   * when isLive, otherwise secondaryLevel. setBaseInfo clears customized, so it is set again
   * afterwards. spare is not stored.
   */
  public final void setDisplayInfo(String url, short encoding, short priority, short spare, String contentType, boolean isLive, short primaryLevel, short secondaryLevel, String primary, String secondary, String primaryText, String secondaryText) {
    this.secondaryLevel = secondaryLevel;
    this.primaryLevel = primaryLevel;
    this.label = primary;
    this.extra = secondary;
    setBaseInfo(url, encoding, isLive ? this.primaryLevel : this.secondaryLevel, priority, spare, contentType);
    this.customized = true;
    this.primaryText = primaryText;
    this.secondaryText = secondaryText;
  }

  public final void setBaseInfo(String url, short encoding, short currentLevel, short priority, short spare, String contentType) {
    this.url = url;
    this.encoding = encoding;
    this.currentLevel = currentLevel;
    this.priority = priority;
    this.contentType = contentType;
    this.customized = false;
  }

  /**
   * Null or empty values are ignored and leave any earlier value for the key in place. The table
   * is created when the first value is accepted, and Hashtable rejects a null key.
   */
  public final void setAttribute(String key, String value) {
    if (value != null)
      if (!value.equals("")) {
        if (this.attributes == null)
          this.attributes = new Hashtable();
        this.attributes.remove(key);
        this.attributes.put(key, value);
      }
  }

  /**
   * Before setDisplayInfo, or after a later setBaseInfo, currentLevel is returned whatever
   * liveView is.
   */
  public final short getStatusLevel(boolean liveView) {
    if (!this.customized)
      return this.currentLevel;
    if (liveView)
      return this.primaryLevel;
    return this.secondaryLevel;
  }

  /**
   * Follows the same rule as getStatusLevel: the base url unless customized, then the primary or
   * secondary url.
   */
  public final String getLabel(boolean liveView) {
    if (!this.customized)
      return this.url;
    if (liveView)
      return this.primaryText;
    return this.secondaryText;
  }
}
