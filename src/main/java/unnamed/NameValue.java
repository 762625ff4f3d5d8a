package unnamed;

public class NameValue
{
	/**
	 * A related page: its id and title; both fields start as null.
	 */
	public String	id;
	public String	title;
}
