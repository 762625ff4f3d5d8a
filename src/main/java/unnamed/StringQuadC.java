package unnamed;

public class StringQuadC {
    /**
     * Id of the comment.
     */
    public String id;
    /**
     * Name of the user who wrote it.
     */
    public String userName;
    /**
     * Date of the comment.
     */
    public String date;
    /**
     * Text of the comment.
     */
    public String comment;
}
