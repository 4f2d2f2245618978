package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull reader over kXML2 that steps from start tag to start tag; tagName holds the current one.
 */
public final class XmlReader {
	public String tagName = null;

	private final KXmlParser parser = new KXmlParser();

	public final void parse(InputStream is, String encoding) throws ParseException {
		try {
			parser.setInput(is, encoding);
		} catch (final XmlPullParserException ex) {
			throw new ParseException(ex.getMessage());
		}
	}

	/**
	 * Moves to the next start tag; the end of the document is an EOFException.
	 */
	public final void next() throws IOException, ParseException {
		nextWithin(-1);
	}

	/**
	 * Moves to the next start tag inside the element open at the given depth and returns true, or
	 * returns false once that element ends.
	 */
	public final boolean nextWithin(int depth) throws IOException, ParseException {
		// Cleared first, so it is null after a false return or an exception.
		tagName = null;
		try {
			for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG) {
					tagName = parser.getName();
					return true;
				} else if (type == XmlPullParser.END_TAG && parser.getDepth() <= depth) {
					return false;
				}
			}
		} catch (final XmlPullParserException ex) {
			throw new ParseException(ex.getMessage());
		}
		// The document's end is an EOFException, never a false return, even inside nextWithin.
		throw new EOFException("end of document");
	}

	/**
	 * Reads the text of the current element and moves to its end tag.
	 */
	public final String getText() throws IOException, ParseException {
		try {
			// Needs the parser on a start tag with text only; it leaves the parser on that
			// element's end tag, and child elements throw a ParseException.
			return parser.nextText();
		} catch (final XmlPullParserException ex) {
			throw new ParseException(ex.getMessage());
		}
	}

	public final String getAttribute(String namespace, String name) {
		return parser.getAttributeValue(namespace, name);
	}
}
