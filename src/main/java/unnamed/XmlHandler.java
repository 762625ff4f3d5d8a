package unnamed;

import java.util.Hashtable;

/**
 * Callbacks made during parsing for element starts, text and element ends.
 */
public interface XmlHandler
{
	public void 	startElement(String rawName, Hashtable attributes);
	public void		characters(String charString);
	public void 	endElement(String rawName);
}
