/*
 * Runs a client-side XMPP session over a plain socket for the tests. login opens the stream,
 * authenticates with SASL PLAIN, restarts the stream, binds a resource and returns the open
 * socket. The two entry points send their stanzas, read until a marker appears, close the stream
 * and let try-with-resources close the socket. A timeout or an early end of stream becomes an
 * UncheckedIOException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tests' own look at the local Prosody: logs in over a raw socket and reads (or empties) a
 * user's roster.
 */
final class XmppProbe {
	private static final String HEADER = "<stream:stream to='localhost' xmlns='jabber:client'"
			+ " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";

	/** Returns the roster result; with empty, every item is removed first. */
	static String roster(String user, String password, boolean empty) {
		try (Socket socket = login(user, password)) {
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			send(out, "<iq type='get' id='get'><query xmlns='jabber:iq:roster'/></iq>");
			String roster = read(in, "</iq>");
			if (empty) {
				// Captures each jid attribute value from the roster reply; for example,
				// jid='a@localhost' yields a@localhost.
				Matcher item = Pattern.compile("jid='([^']+)'").matcher(roster);
				while (item.find()) {
					send(out, "<iq type='set' id='remove'><query xmlns='jabber:iq:roster'><item jid='" + item.group(1)
							+ "' subscription='remove'/></query></iq>");
				}
				// This get serves as a marker: reading until 'done' waits for its answer, which
				// the server sends after the removals sent before it.
				send(out, "<iq type='get' id='done'><query xmlns='jabber:iq:roster'/></iq>");
				read(in, "'done'");
			}
			send(out, "</stream:stream>");
			return roster;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Signs in, comes online and returns what the server sends back: the presences of the user's other sessions. */
	static String ownPresences(String user, String password) {
		try (Socket socket = login(user, password)) {
			// Reading until 'mark' returns everything that arrives before the marker reply,
			// including presences.
			send(socket.getOutputStream(), "<presence/><iq type='get' id='mark'><query xmlns='jabber:iq:roster'/></iq>");
			String answer = read(socket.getInputStream(), "'mark'");
			send(socket.getOutputStream(), "</stream:stream>");
			return answer;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static Socket login(String user, String password) throws IOException {
		Socket socket = new Socket("127.0.0.1", 5222);
		// Any read that blocks longer than 5000 ms throws SocketTimeoutException, which is an
		// IOException.
		socket.setSoTimeout(5000);
		OutputStream out = socket.getOutputStream();
		InputStream in = socket.getInputStream();
		send(out, HEADER);
		read(in, "</stream:features>");
		send(out, "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
				+ Base64.getEncoder().encodeToString(("\0" + user + "\0" + password).getBytes("UTF-8")) + "</auth>");
		read(in, "<success");
		// After success the stream has to be reopened before the bind.
		send(out, HEADER);
		read(in, "</stream:features>");
		send(out, "<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></iq>");
		read(in, "</iq>");
		return socket;
	}

	private static void send(OutputStream out, String xml) throws IOException {
		out.write(xml.getBytes("UTF-8"));
		out.flush();
	}

	private static String read(InputStream in, String until) throws IOException {
		StringBuilder text = new StringBuilder();
		byte[] buffer = new byte[4096];
		// Stops as soon as the marker appears anywhere in the text, so the result can include
		// bytes that arrived after it in the same chunk.
		while (text.indexOf(until) < 0) {
			int n = in.read(buffer);
			if (n < 0) {
				throw new IOException("stream ended before " + until + ": " + text);
			}
			text.append(new String(buffer, 0, n, "UTF-8"));
		}
		return text.toString();
	}
}
