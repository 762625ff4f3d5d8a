package unnamed;

public class NameValue
{
	/**
	 * Plain mutable pair; both fields start as null.
	 */
	public String	key;
	public String	value;
}
