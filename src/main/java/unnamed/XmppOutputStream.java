package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlSerializer;

/**
 * The client's half of an XMPP stream, written with kXML2's serializer.
 */
final class XmppOutputStream {
	public XmlSerializer serializer;
	public int packetId = 0;

	private final Account account;
	private OutputStream output;

	XmppOutputStream(OutputStream output, Account account) throws IOException {
		this.account = account;
		resetOutput(output);
	}

	/**
	 * Opens a new stream to the profile's domain, as at the start and after SASL success.
	 */
	final void resetOutput(OutputStream output) throws IOException {
		this.output = output;
		// A fresh serializer for each stream; the old one is dropped with its stream:stream tag
		// still open.
		serializer = new KXmlSerializer();
		serializer.setOutput(output, "UTF-8");
		// Left open for the whole session; every stanza is written inside it.
		serializer.startTag(null, "stream:stream");
		serializer.attribute(null, "xmlns", "jabber:client");
		// Written as a plain attribute, so the serializer does no prefix mapping for it.
		serializer.attribute(null, "xmlns:stream", "http://etherx.jabber.org/streams");
		serializer.attribute(null, "to", account.getProfile().getString("domain"));
		serializer.attribute(null, "version", "1.0");
		// Flushing sends the header now, since the server answers it before anything else is
		// written.
		serializer.flush();
	}

	/**
	 * A priority of -129 is left out; show "available" is no show element, and "unavailable" is
	 * sent as the type.
	 */
	final void writePresence(String to, String from, String type, String show, String status, int priority) throws IOException {
		// "unavailable" as show replaces any type passed in.
		if ("unavailable".equals(show)) {
			type = show;
		}
		serializer.startTag(null, "presence");
		attribute("to", to);
		attribute("from", from);
		attribute("type", type);
		if (show != null && !show.equals("available") && !show.equals("unavailable")) {
			element("show", show);
		}
		element("status", status);
		// -129 lies just outside XMPP's priority range of -128 to 127, so it marks "no priority".
		if (priority != -129) {
			element("priority", String.valueOf(priority));
		}
		serializer.endTag(null, "presence");
		serializer.flush();
	}

	/**
	 * A chat message to the bare JID of the message's contact.
	 */
	final void writeMessage(String fromJid, Stanza message) throws IOException {
		serializer.startTag(null, "message");
		// Only node@domain is used, so the server picks the contact's resource.
		attribute("to", new StringBuffer().append(message.to.getAttribute("node")).append('@')
				.append(message.to.getAttribute("domain")).toString());
		attribute("from", fromJid);
		attribute("type", "chat");
		element("body", message.body);
		serializer.endTag(null, "message");
		serializer.flush();
	}

	/**
	 * Adds or updates the roster item; the subscription "remove" removes it (other subscription
	 * values are the server's to set).
	 */
	final void writeRosterItem(String jid, String name, String subscription) throws IOException {
		// Incremented before use, so the first id is "1" and no id repeats on this object.
		packetId++;
		serializer.startTag(null, "iq");
		attribute("type", "set");
		attribute("id", String.valueOf(packetId));
		serializer.startTag(null, "query");
		attribute("xmlns", "jabber:iq:roster");
		serializer.startTag(null, "item");
		attribute("jid", jid);
		attribute("name", name);
		if ("remove".equals(subscription)) {
			// Other subscription values are left out of the item.
			attribute("subscription", subscription);
		}
		serializer.endTag(null, "item");
		serializer.endTag(null, "query");
		serializer.endTag(null, "iq");
		serializer.flush();
	}

	/**
	 * Ends the stream and closes the output.
	 */
	final void close() throws IOException {
		try {
			// The output is closed even if ending the document fails.
			serializer.endDocument();
		} finally {
			output.close();
		}
	}

	private final void attribute(String name, String value) throws IOException {
		// A null value leaves the attribute out.
		if (value != null) {
			serializer.attribute(null, name, value);
		}
	}

	private final void element(String name, String text) throws IOException {
		// A null text leaves the whole element out.
		if (text != null) {
			serializer.startTag(null, name);
			serializer.text(text);
			serializer.endTag(null, name);
		}
	}
}
