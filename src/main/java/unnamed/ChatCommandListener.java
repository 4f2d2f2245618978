package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Answers the account editor's Delete confirm: "Yes" removes the account and its contacts and
 * returns to the account list; "No" leaves everything as it is.
 */
final class ChatCommandListener implements CommandListener {
	private final AccountEditScreen owner;

	ChatCommandListener(AccountEditScreen owner) {
		this.owner = owner;
	}

	public final void commandAction(Command c, Displayable d) {
		// Any command other than "Yes" does nothing here, so "No" leaves the account and its
		// contacts as they are.
		if ("Yes".equals(c.getLabel())) {
			Account.removeAccount(owner.account);
			Conversation.removeAllFor(owner.account);
			ContactListScreen.getInstance().show();
		}
	}
}
