package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Image;

//list screen for selecting an account
final class AccountChooserListener extends ListScreen implements CommandListener2 {
	private final AccountEditor owner;
	
	AccountChooserListener(AccountEditor owner) {
		super("Select Account", "OK", new CommandOptions(null, "OK", null));
		this.owner = owner;
		super.setListener(this);
	}
	
	protected final int getItemCount() {
		return Account.getAccountCount();
	}
	
	protected final Image getIcon(Object item) {
		return null;
	}

	protected final Enumeration getItems() {
		return Account.getAccounts();
	}
	
	protected final String getLabel(Object item) {
		return ((Account) item).toString();
	}
	
	/**
	 * The account is matched with equals by its position in the current list. If it is absent,
	 * currentSelection keeps its old value; the list is shown either way.
	 */
	protected final void setSelectedItem(Account account) {
		final Enumeration accountEnum = Account.getAccounts();
		int index = 0;
		
		while (accountEnum.hasMoreElements()) {
			if (accountEnum.nextElement().equals(account)) {
				super.currentSelection = index;
				
				break;
			}
			
			++index;
		}
		
		super.show();
	}
	
	public final void onCommand(String label) {
		// The comparison is by reference, so only the literal constants "OK" and "Cancel" match,
		// not equal strings built at runtime.
		if (label == "OK") {
			this.owner.setAccount((Account) super.getSelectedItem());
			this.owner.refreshFromSuper();
		} else if (label == "Cancel") {
			this.owner.resetFromSuper();
		}
	}
}
