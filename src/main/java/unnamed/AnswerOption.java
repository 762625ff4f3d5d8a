/*
 * Plain holder of one answer's id and text; both fields are public and start as null.
 */
package unnamed;

/**
 * One answer of a quiz content.
 */
public class AnswerOption {
	public String id, text;
}
