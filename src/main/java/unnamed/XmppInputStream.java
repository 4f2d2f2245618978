package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The server's half of an XMPP stream: reads its features and answers during login, then each
 * stanza, which it hands to the client's handlers.
 */
final class XmppInputStream {
	public XmlReader parser;
	public InputStream input;
	public boolean tlsSupported = false;
	public boolean plainSaslSupported = false;
	public boolean bindSupported = false;
	public boolean bound = false;

	private final Account account;
	private final XmppClient client;

	XmppInputStream(InputStream input, Account account, XmppClient client) throws ParseException {
		this.input = input;
		this.account = account;
		this.client = client;
		// The parser is built at once, so readFeatures can follow straight after the constructor.
		reset();
	}

	/**
	 * Reads a new stream from input, as after SASL success.
	 */
	final void reset() throws ParseException {
		// A new reader over the same input, because the server starts a fresh stream document
		// after the restart.
		parser = new XmlReader();
		parser.parse(input, "UTF-8");
	}

	final void readFeatures() throws IOException, ParseException {
		// Reset because features are read again after each stream restart.
		tlsSupported = plainSaslSupported = bindSupported = false;
		do {
			// Skips the stream header and anything before the features; an EOFException if they
			// never come.
			parser.next();
		} while (!"stream:features".equals(parser.tagName));
		// The stream element is at depth 1 and features at 2, so this walks all of the features'
		// contents.
		while (parser.nextWithin(2)) {
			if ("starttls".equals(parser.tagName)) {
				tlsSupported = true;
			} else if ("mechanism".equals(parser.tagName)) {
				// Once any mechanism is PLAIN this stays true; getText also consumes the
				// mechanism's text.
				plainSaslSupported |= "PLAIN".equals(parser.getText());
			} else if ("bind".equals(parser.tagName)) {
				bindSupported = true;
			}
		}
	}

	final void readProceed() throws IOException, ParseException {
		parser.next();
		// Any other element, such as a failure, counts as a refusal.
		if (!"proceed".equals(parser.tagName)) {
			throw new IOException("TLS refused");
		}
	}

	/**
	 * A SASL failure is an IOException.
	 */
	final void readSuccess() throws IOException, ParseException {
		parser.next();
		if (!"success".equals(parser.tagName)) {
			throw new IOException("authentication failed");
		}
		// Reads to the end of success, so the next read starts after it.
		skipToDepth(2);
	}

	/**
	 * Reads the answer to an iq set; a bound JID is kept as the account's "jid" attribute.
	 */
	final void readBindResult() throws IOException, ParseException {
		// Steps onto the iq; nextWithin(2) then also reaches the jid nested in bind. bound stays
		// false if no jid comes.
		parser.next();
		while (parser.nextWithin(2)) {
			if ("jid".equals(parser.tagName)) {
				account.setAttribute("jid", parser.getText());
				bound = true;
			}
		}
	}

	/**
	 * Reads on to the end of the element open at the given depth.
	 */
	final void skipToDepth(int depth) throws IOException, ParseException {
		while (parser.nextWithin(depth));
	}

	final void readMessage() throws IOException, ParseException {
		// Read before the loop, because nextWithin moves the parser onto child elements and their
		// attributes.
		final String from = parser.getAttribute(null, "from");
		final String to = parser.getAttribute(null, "to");
		final String type = parser.getAttribute(null, "type");
		String body = null;
		String error = null;
		while (parser.nextWithin(2)) {
			if ("body".equals(parser.tagName)) {
				body = parser.getText();
			} else if ("text".equals(parser.tagName)) {
				// A "text" element anywhere inside the message, such as the one in error, is
				// taken; the last body or text read wins.
				error = parser.getText();
			}
		}
		if ("error".equals(type)) {
			client.receiveError(from, error != null ? error : "error");
		} else {
			client.receiveMessage(from, to, body, type, 0, null);
		}
	}

	final void readPresence() throws IOException, ParseException {
		final String from = parser.getAttribute(null, "from");
		final String type = parser.getAttribute(null, "type");
		String show = null;
		String status = null;
		int priority = 0;
		while (parser.nextWithin(2)) {
			if ("show".equals(parser.tagName)) {
				show = parser.getText();
			} else if ("status".equals(parser.tagName)) {
				status = parser.getText();
			} else if ("priority".equals(parser.tagName)) {
				try {
					priority = Integer.parseInt(parser.getText().trim());
				} catch (NumberFormatException ex) {
				}
			}
		}
		// Needs the account's "jid" set, as readBindResult does. Bare JIDs are compared, so
		// presence from another resource of this account, such as alice@localhost/other, is
		// ignored.
		if (from == null || bare(from).equals(bare((String) account.getAttribute("jid")))) {
			// the server echoes this account's own presence: it is no contact's
		} else if ("subscribe".equals(type)) {
			client.receiveSubscribe(from);
		} else if ("unsubscribe".equals(type)) {
			client.receiveUnsubscribe(from);
		} else if ("subscribed".equals(type) || "unsubscribed".equals(type)) {
			client.receiveSubscriptionAnswer(from);
		} else {
			// An available presence without show is "chat" (mode 0); other types fall back on
			// the priority.
			client.setPresence(from, show != null ? show : type != null ? type : "chat", show, priority, status);
		}
	}

	/**
	 * Roster results and pushes: each item is added, or removed for subscription "remove". Once
	 * the roster result is in, presence is sent again.
	 */
	final void readRoster() throws IOException, ParseException {
		// Read before nextWithin leaves the iq element.
		final boolean result = "result".equals(parser.getAttribute(null, "type"));
		boolean roster = false;
		while (parser.nextWithin(2)) {
			if ("query".equals(parser.tagName)) {
				// Only items inside a jabber:iq:roster query count; any other query turns them
				// off.
				roster = "jabber:iq:roster".equals(parser.getAttribute(null, "xmlns"));
			} else if (roster && "item".equals(parser.tagName)) {
				final String jid = parser.getAttribute(null, "jid");
				final String subscription = parser.getAttribute(null, "subscription");
				if ("remove".equals(subscription)) {
					client.removeContact(jid);
				} else {
					client.updateRoster(jid, parser.getAttribute(null, "name"), null, subscription);
				}
			}
		}
		// Only a roster result resends presence; pushes (type set) do not.
		if (roster && result) {
			client.resendPresence(null);
		}
	}

	private static final String bare(String jid) {
		// Example: "alice@localhost/phone" gives "alice@localhost", and a JID without a slash is
		// returned unchanged.
		final int slash = jid.indexOf('/');
		return slash == -1 ? jid : jid.substring(0, slash);
	}

	final void close() throws IOException {
		input.close();
	}
}
