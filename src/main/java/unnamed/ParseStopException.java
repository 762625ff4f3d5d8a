package unnamed;

/**
 * Ends XmlParser's read loop at the end of input or at the root's end tag.
 */
public class ParseStopException extends Exception {
}
