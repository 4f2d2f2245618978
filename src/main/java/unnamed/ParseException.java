package unnamed;

/**
 * Thrown by XmlReader when its input is not well-formed XML.
 */
public final class ParseException extends Exception {
	/**
	 * Carries the underlying kXML2 message unchanged.
	 */
	public ParseException(String message) {
		super(message);
	}
}
