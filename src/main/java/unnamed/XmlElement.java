package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import org.kxml2.io.KXmlSerializer;

/**
 * Writes one XML document over kXML2's serializer.
 */
final class XmlElement extends KXmlSerializer {
	final void start(OutputStream os, String encoding) throws IOException {
		setOutput(os, encoding);
	}

	/**
	 * A null standalone leaves that attribute out of the declaration.
	 */
	final void writeDeclaration(String encoding, Boolean standalone) throws IOException {
		startDocument(encoding, standalone);
	}

	/**
	 * A null text gives an empty element.
	 */
	final void writeElement(String namespace, String name, String text) throws IOException {
		// Start and end use the same namespace and name, so each call writes one complete element.
		startTag(namespace, name);
		if (text != null) {
			text(text);
		}
		endTag(namespace, name);
	}

	final void close() throws IOException {
		// Closes any tags still open and flushes, but does not close the stream.
		endDocument();
	}
}
