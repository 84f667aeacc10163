package unnamed;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the task snapshots that StateSaver writes.
 */
public final class XmlReader {

	/**
	 * @return the document, or null when the file can't be read or parsed
	 */
	public Document parse(String path) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Text of the first element named tag below element; throws when there is none.
	 */
	public static String getValue(Element element, String tag) {
		return element.getElementsByTagName(tag).item(0).getTextContent();
	}
}
