/*
 * Parses profile.xml into a static registry: load treats each child of the root element as one
 * profile, taking its name and numeric id attributes, then stores the text of each of that
 * profile's child elements under its tag name. names keeps the load order for listing, while
 * profiles maps a name to its profile for lookup; the class lock guards both. load appends to what
 * is already loaded, so a second load without clearAll lists a repeated name twice, while the map
 * keeps only the later profile.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Connection settings read from profile.xml: each profile element has a name and an id (1 is
 * XMPP), and each of its child elements is one setting.
 */
public final class Profile {
	private static final Vector names = new Vector();
	private static final Hashtable profiles = new Hashtable();

	private final String name;
	private final int id;
	private final Hashtable settings = new Hashtable();

	private Profile(String name, int id) {
		this.name = name;
		this.id = id;
	}

	public static final synchronized void load(InputStream is) throws IOException {
		if (is == null) {
			throw new IOException("no profile file");
		}
		final XmlReader reader = new XmlReader();
		try {
			reader.parse(is, null);
			// next() moves onto the root start tag; nextWithin(1) then yields each of its children
			// and returns false at the root's end tag.
			reader.next();
			while (reader.nextWithin(1)) {
				final Profile profile = new Profile(reader.getAttribute(null, "name"),
						Integer.parseInt(reader.getAttribute(null, "id")));
				// getText leaves the parser on the setting's end tag, so each call moves on to the
				// next sibling until the profile's end tag.
				while (reader.nextWithin(2)) {
					profile.settings.put(reader.tagName, reader.getText());
				}
				names.addElement(profile.name);
				profiles.put(profile.name, profile);
			}
		} catch (final ParseException ex) {
			// A malformed file reaches callers as an IOException, like a missing one.
			throw new IOException(ex.getMessage());
		} finally {
			// The stream is closed after both success and failure.
			is.close();
		}
	}

	public static final synchronized void clearAll() {
		names.removeAllElements();
		profiles.clear();
	}

	public static final synchronized Profile get(String name) {
		return name == null ? null : (Profile) profiles.get(name);
	}

	public static final synchronized Enumeration names() {
		return names.elements();
	}

	public static final synchronized int count() {
		return names.size();
	}

	public final String getName() {
		return name;
	}

	public final int getId() {
		return id;
	}

	public final String getString(String key) {
		return (String) settings.get(key);
	}

	/**
	 * A missing setting reads as 0.
	 */
	public final int getInt(String key) {
		final String value = getString(key);
		// Surrounding spaces are trimmed, so " 5222 " reads as 5222; other non-numeric text throws
		// NumberFormatException.
		return value == null ? 0 : Integer.parseInt(value.trim());
	}
}
