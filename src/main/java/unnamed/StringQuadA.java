package unnamed;

/**
 * A content action: its title, id and type. Nothing here sets or checks them.
 */
public class StringQuadA {
    /**
     * Title of the action.
     */
    public String title;
    /**
     * Id of the action.
     */
    public String id;
    /**
     * Type of the action.
     */
    public String type;
    /**
     * Fourth string of the quad.
     */
    public String fourth;
}
