package unnamed;

public class StringQuadB {
    /**
     * First string of the quad.
     */
    public String first;
    /**
     * Second string of the quad.
     */
    public String second;
    /**
     * Third string of the quad.
     */
    public String third;
    /**
     * Fourth string of the quad.
     */
    public String fourth;
}
