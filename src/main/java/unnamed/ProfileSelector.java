/*
 * Lists profile names for an account edit screen and preselects the name given to selectProfile by
 * its position in the same enumeration. On OK it hands the chosen name back to the owner and
 * reopens the owner.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Image;

final class ProfileSelector extends ListScreen implements CommandListener2 {

	private final AccountEditScreen owner;


	ProfileSelector(final AccountEditScreen owner) {
		// Both FIRE and the OK option call onCommand with "OK".
		super("Select Profile", "OK", new CommandOptions(null, "OK", null));
		this.owner = owner;
		super.setListener(this);
	}

	protected final int getItemCount() {
		return Profile.count();
	}

	protected final Image getIcon(Object item) {
		return null;
	}

	protected final Enumeration getItems() {
		return Profile.names();
	}

	protected final String getLabel(Object item) {
		return (String) item;
	}

	/**
	 * If the key is not found, the previous selection is kept.
	 */
	protected final void selectProfile(String key) {
		final Enumeration values = Profile.names();
		int i = 0;
		while (values.hasMoreElements()) {
			if (values.nextElement().equals(key)) {
				super.currentSelection = i;
				break;
			}
			i++;
		}
		super.show();
	}

	public final void onCommand(String c) {
		if (c == "OK") {
			String selected =
				(String) AccountEditScreen.profileSelector(owner).getSelectedItem();
			// A null selection leaves the stored value unchanged; the editor shows again either way.
			if (selected != null) {
				AccountEditScreen.setProfile(owner, selected);
			}
			AccountEditScreen.showAgain(owner);
		}
	}
}
