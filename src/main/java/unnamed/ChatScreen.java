/*
 * Shows the messages of one Conversation as a list, using one shared screen instance. setSession
 * must run before the list is painted: it stores the conversation, sets the title and registers
 * this screen as the account's message listener. After that, each sent or received message causes
 * a repaint that re-reads the conversation's messages. Write opens a text input whose text reaches
 * setEditedValue and is sent through the conversation; Contacts unregisters the listener and
 * returns to the main screen.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class ChatScreen extends ListScreen
							  implements AccountListener, CommandListener2 {

	private final static String[] extraCommands = {"Details"};

	private Conversation session;

    private static ChatScreen instance = null;


    private ChatScreen() {
        // The command label "Write" is also what ListScreen sends when FIRE is pressed, so FIRE
        // acts like choosing Write.
        super("chat - ", "Write", new CommandOptions(null, "Contacts", extraCommands));
        this.session = null;
        super.setListener(this);
	}

	protected final static ChatScreen getInstance() {
		if (instance == null) {
			instance = new ChatScreen();
		}
		return instance;
	}

	protected final void setSession(final Conversation session) {
		this.session = session;
		super.title = "chat - "+session.title;
		session.account.setMessageListener(this);
		super.show();
    }

	public final void onCommand(final String c) {
        if (c == "Write") {
        	// Opens text input with the session title as caption, empty initial text and non-predictive
        	// input.
        	TextInputScreen.getInstance().show(this, session.title, "", TextField.NON_PREDICTIVE);
		} else if (c == "Contacts") {
			session.account.setMessageListener(null);
			MainScreen.getInstance().show();
		} else if (c == "Details") {
			AccountEditor.getInstance().loadEntry(session);
        }
	}

	public final synchronized void onMessageReceived(final Account a, final Stanza b) {
		repaint();
	}

	public final synchronized void onMessageSent(final Account a, final Stanza b) {
		repaint();
	}

	public final static void resetInstance() {
		instance = null;
	}

	public final void setEditedValue(String message) {
		if (session == null) {
			return;
		}
		session.sendText(null, message);
		show();
	}

	/**
	 * Needs setSession to have run first, because session is used here without a null check.
	 */
	protected final int getItemCount() {
		return session.countMessages();
	}

	protected final Image getIcon(Object item) {
		return null;
	}

	protected final Enumeration getItems() {
		return session.enumerateMessages();
	}

	protected final String getLabel(Object item) {
		return item.toString();
	}

}
