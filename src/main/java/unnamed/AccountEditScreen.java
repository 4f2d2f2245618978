/*
 * Edits one account through a three-row list of name, password and profile. It works on local
 * copies that are written back to the account only on Connect or OK, so Discard Changes just
 * leaves. Name and password rows open the shared text input screen, which returns through
 * setEditedValue. The profile row opens the selector, which returns through the static setProfile
 * and showAgain hooks. Delete asks for confirmation through the main alert with a separate
 * listener.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import dornelin.ui.MainCanvas;

public final class AccountEditScreen extends ListScreen implements AccountListener, CommandListener2 {

  private final static String[] actions = new String[] { "Connect", "Disconnect", 
      "Discard Changes", "Delete" };
  private final ProfileSelector profileSelector = new ProfileSelector(this);
  private static AccountEditScreen instance = null;
  Account account;
  /**
   * Working copies of the account's fields; the account is unchanged until Connect or OK.
   */
  private String name, password, profile;
  private final CommandListener deleteListener = new ChatCommandListener(this);

  private AccountEditScreen() {
    super("Accounts", "Edit", new CommandOptions(null, "OK", actions));
    super.setListener(this);
  }

  protected static final AccountEditScreen getInstance() {
    if (instance == null)
      instance = new AccountEditScreen();
    return instance;
  }

  protected final void setAccount(Account account) {
    if (account == null)
      throw new NullPointerException("Account cannot be Null");
    this.account = account;
    name = account.getName();
    password = account.getPassword();
    // An empty string keeps getLabel's password mask from failing on null.
    if (password == null)
      password = "";
    profile = account.getProfileName();
    if (profile == null) {
      // With no stored profile, the first profile name is taken and written to the account right
      // away, even if the edit is later discarded.
      profile = Profile.names().nextElement().toString();
      account.setProfile(profile);
    }
    title = new StringBuffer().append("Account - ").append(name).toString();
    super.show();
  }

  public final void onCommand(String event) {
    if (event == "Connect") {
      // Edited values are copied back before connect so the connection uses them; the listeners
      // are attached only after connecting.
      account.setName(name);
      account.setPassword(password);
      account.setProfile(profile);
      account.connect();
      account.setRosterListener(MainScreen.getInstance());
      account.setStatusListener(ContactListScreen.getInstance());
      closeScreen();
    } else if (event == "Disconnect") {
      account.disconnect();
      closeScreen();
    } else if (event == "OK") {
      account.setName(name);
      account.setPassword(password);
      account.setProfile(profile);
      closeScreen();
    } else if (event == "Discard Changes") {
      closeScreen();
    } else if (event == "Delete") {
      // Passing false puts Yes on the CANCEL-type command; the answer goes to deleteListener, not
      // to onCommand.
      MainCanvas.showConfirm(account.toString(), new StringBuffer().append("Are" +
          " you sure, you want to delete ").append(account).append("?").toString(), false, deleteListener);
    } else if (event == "Edit") {
      // The row index matches getLabel: 0 name, 1 password, 2 profile.
      switch (super.currentSelection) {
        case 0:
          TextInputScreen.getInstance().show(this, "Account Name", name, TextField.NON_PREDICTIVE);
          break;
        case 1:
          TextInputScreen.getInstance().show(this, "Account Password", password, TextField.PASSWORD);
          break;
        case 2:
          profileSelector.selectProfile(profile);
          break;
      }
    }
  }

  private final void closeScreen() {
    // Dropping the account reference means this screen needs setAccount again before any further
    // command.
    account = null;
    ContactListScreen.getInstance().show();
  }

  public static final void reset() {
    instance = null;
  }

  static final ProfileSelector profileSelector(AccountEditScreen owner) {
    return owner.profileSelector;
  }

  /**
   * Package hooks for the profile selector; setProfile does not repaint, so showAgain is what
   * redisplays the new value.
   */
  static final void setProfile(AccountEditScreen owner, String profile) {
    owner.profile = profile;
  }

  static final void showAgain(AccountEditScreen owner) {
    owner.show();
  }

  protected final int getItemCount() {
    return 3;
  }

  protected final Image getIcon(Object item) {
    return null;
  }

  protected final Enumeration getItems() {
    return new CounterEnumeration(this);
  }

  protected final String getLabel(Object item) {
    if (!(item instanceof Integer)) return null;
    switch (((Integer) item).intValue()) {
      case 0:
        // Example: name "bob" gives "Name     : [bob]".
        return new StringBuffer().append("Name     : [").append(name).append("]").toString();
      case 1:
        // One asterisk per character, so a 3-character password shows as "Password : [***]".
        String temp = "Password : [";
        int len = password.length();
        for (int i=0 ; i<len ; i++)
          temp = new StringBuffer().append(temp).append("*").toString();
        return new StringBuffer().append(temp).append("]").toString();
      case 2:
        return new StringBuffer().append("Profile  : [").append(profile).append("]").toString();
    }
    return null;
  }

  public final void setEditedValue(String value) {
    // Only rows 0 and 1 come back here; the profile row is set through setProfile.
    switch (super.currentSelection) {
      case 0:
        // Names are stored lowercased, and a null value becomes an empty name.
        name = value != null ? value.toLowerCase() : "";
        break;
      case 1:
        password = value;
        break;
    }
    repaint();
  }

}
