package unnamed;

public class StringQuadB {
    /**
     * Id of the call.
     */
    public String callId;
    /**
     * Date of the call.
     */
    public String date;
    /**
     * Status of the call.
     */
    public String status;
    /**
     * Id of the content the call is for.
     */
    public String contentId;
}
