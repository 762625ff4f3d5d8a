package unnamed;

import java.util.Hashtable;

public final class ListEntry {

  public int position;
  public short priority;
  public short level;
  public String text;
  private String primaryText;
  private String secondaryText;
  public RequestPacket[] sections;
  public short currentLevel;
  public String hint;
  public boolean customized;
  public ResultListener listener;
  private short primaryLevel;
  private short secondaryLevel;

  public String label;
  public String extra;
  public Object userData;
  public String identifier;
  public CommandSink connection;
  public Hashtable attributes;

  public ListEntry(RequestPacket[] sections, ResultListener listener, Object data, String identifier, CommandSink connection) {
    this.position = 0;
    this.priority = 0;
    this.level = 0;
    this.text = "";
    this.primaryText = "";
    this.secondaryText = "";
    this.currentLevel = 0;
    // Both levels start from the transport's last modes until setDisplayInfo replaces them.
    this.primaryLevel = HttpTransport.lastRequestMode;
    this.secondaryLevel = HttpTransport.lastConnMode;

    this.connection = connection;
    this.sections = sections;
    this.listener = listener;
    this.userData = data;
    this.identifier = identifier;
  }

  public final void setDisplayInfo(String text, short priority, short level, short spare, String hint, boolean isLive, short primaryLevel, short secondaryLevel, String primary, String secondary, String primaryText, String secondaryText) {
    this.secondaryLevel = secondaryLevel;
    this.primaryLevel = primaryLevel;
    this.label = primary;
    this.extra = secondary;
    // The levels are assigned first so that setBaseInfo receives the live or non-live one.
    // customized is set afterwards because setBaseInfo clears it.
    setBaseInfo(text, priority, isLive ? this.primaryLevel : this.secondaryLevel, level, spare, hint);
    this.customized = true;
    this.primaryText = primaryText;
    this.secondaryText = secondaryText;
  }

  public final void setBaseInfo(String text, short priority, short currentLevel, short level, short spare, String hint) {
    this.text = text;
    this.priority = priority;
    this.currentLevel = currentLevel;
    this.level = level;
    this.hint = hint;
    this.customized = false;
  }

  /**
   * Null or empty values are ignored and do not remove an existing key. The table is created only
   * on the first stored value.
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
   * Entries not customized report their base level. Customized ones choose the primary or
   * secondary level by view.
   */
  public final short getStatusLevel(boolean liveView) {
    if (!this.customized)
      return this.currentLevel;
    if (liveView)
      return this.primaryLevel;
    return this.secondaryLevel;
  }

  /**
   * Follows the same rule as getStatusLevel: the base text unless customized, then the primary or
   * secondary text.
   */
  public final String getLabel(boolean liveView) {
    if (!this.customized)
      return this.text;
    if (liveView)
      return this.primaryText;
    return this.secondaryText;
  }
}
