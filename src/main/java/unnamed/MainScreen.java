/*
 * Lists every conversation of every account in one screen, each with a presence icon and its
 * title; the count, items, labels and icons all come from Conversation's static registry. The
 * label of a chosen action reaches onCommand, which opens the chat, the account list or the
 * contact editor, removes the selected contact, or ends the MIDlet. A subscription request opens a
 * confirm alert whose answer comes back to commandAction, and requester holds the asking contact
 * between those two calls.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import dornelin.ui.MainCanvas;

/**
 * Singleton list of all contacts with their presence icons, shown at start. It is the roster
 * listener of every connected account and answers incoming subscription requests.
 */
public final class MainScreen extends ListScreen implements CommandListener2, CommandListener {

	private final static String[] actions = { "Add Contact", "Remove Contact", "Exit" };
	private final static String[] iconFiles = { "/images/avail.png", "/images/busy.png", "/images/unavail.png" };
	private final static Image[] icons = new Image[3];
	private static MainScreen instance = null;
	private Contact requester = null;

	private MainScreen() {
		super("Contacts", "Chat", new CommandOptions(null, "Accounts", actions));
		super.setListener(this);
	}

	public static final MainScreen getInstance() {
		if (instance == null) {
			instance = new MainScreen();
		}
		return instance;
	}

	public static final void reset() {
		instance = null;
	}

	/**
	 * Mode 0 is available and 1 unavailable; away, dnd and xa (8, 9, 10) share the busy icon.
	 * A missing image gives null.
	 */
	protected static final Image iconFor(int mode) {
		// Worked example: mode 0 gives index 0 (avail.png), mode 1 gives index 2 (unavail.png),
		// and any other mode, such as 9, gives index 1 (busy.png); the same index picks both the
		// file and the cache slot.
		final int i = mode == 0 ? 0 : mode == 1 ? 2 : 1;
		// Images are loaded on first use and shared by all calls; a failed load leaves the slot
		// null, so the next call tries the file again.
		if (icons[i] == null) {
			try {
				icons[i] = Image.createImage(iconFiles[i]);
			} catch (IOException ioe) {}
		}
		return icons[i];
	}

	public final void onCommand(String event) {
		// The selection is read once before branching; Chat and Remove Contact do nothing when
		// nothing is selected.
		final Conversation selected = (Conversation) getSelectedItem();
		if (event == "Chat") {
			if (selected != null) {
				ChatScreen.getInstance().setSession(selected);
			}
		} else if (event == "Accounts") {
			ContactListScreen.getInstance().show();
		} else if (event == "Add Contact") {
			AccountEditor.getInstance().show();
		} else if (event == "Remove Contact") {
			if (selected != null) {
				selected.removeFromAccount();
			}
		} else if (event == "Exit") {
			MainCanvas.getInstance().destroyApp(true);
		}
	}

	/**
	 * The contact asks to see this account's presence; "Yes" accepts.
	 */
	final void onSubscriptionRequest(Contact contact) {
		requester = contact;
		MainCanvas.showConfirm(contact.name, new StringBuffer().append(contact.name)
				.append(" wants to add you as a contact. Allow?").toString(), true, this);
	}

	public final void commandAction(Command c, Displayable d) {
		if ("Yes".equals(c.getLabel()) && requester != null) {
			requester.acceptSubscription();
		}
		// Cleared on either answer, so a later Yes with no pending request reaches no contact.
		requester = null;
	}

	protected final int getItemCount() {
		return Conversation.conversationCount();
	}

	protected final Image getIcon(Object item) {
		return iconFor(((Conversation) item).getMode());
	}

	protected final Enumeration getItems() {
		return Conversation.allConversations();
	}

	protected final String getLabel(Object item) {
		return ((Conversation) item).title;
	}
}
