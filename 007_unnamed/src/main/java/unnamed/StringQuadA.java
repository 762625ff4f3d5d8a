package unnamed;

/**
 * Plain holder of four public strings. Nothing here sets or checks them.
 */
public class StringQuadA {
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
