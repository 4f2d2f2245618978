package unnamed;

import java.io.IOException;

//reads stanzas until an I/O error ends the stream
final class KeepAliveThread extends Thread {
	private final XmppClient connection;
	
	KeepAliveThread(XmppClient connection) {
		this.connection = connection;
	}
	
	/**
	 * Each pass fetches the parser again and dispatches one stanza by tag name; unknown tags are
	 * skipped to depth 2. Once the client has let go of its parser, the loop ends. ParseException is rethrown as IOException, so a single catch ends the
	 * loop and the thread returns. A null tag throws IllegalStateException, which is not caught
	 * here.
	 */
	public final void run() {
		try {
			while (true) {
				XmppInputStream inputStream = XmppClient.getParser(this.connection);
				if (inputStream == null) break;
				
				try {
					String tag;
					
					inputStream.parser.next();
					
					tag = inputStream.parser.tagName;
					
					if (tag == null) {
						throw new IllegalStateException("blank tag specified");
					}
					
					if (tag.equals("message")) {
						inputStream.readMessage();
					} else if (tag.equals("presence")) {
						inputStream.readPresence();
					} else if (tag.equals("iq")) {
						inputStream.readRoster();
					} else {
						inputStream.skipToDepth(2);
					}
				} catch (ParseException ex) {
					throw new IOException(ex.getMessage());
				}
			}
		} catch (IOException ex) {
		}
	}
}
