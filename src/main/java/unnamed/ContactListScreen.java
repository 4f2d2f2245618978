/*
 * Lists the accounts with a connection icon each and lets the user create, edit or leave to the
 * contacts screen. Icons are loaded once into static fields on first construction. onAccountStatus
 * repaints whichever of this screen or the main screen is visible, then raises a timed alert for
 * some states.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import dornelin.ui.MainCanvas;

public final class ContactListScreen extends ListScreen implements CommandListener2 {

  private static ContactListScreen instance = null;
  private final static String[] actions = new String[] { "New" };
  private static Image availableIcon = null;
  private static Image busyIcon = null;
  private static Image unavailableIcon = null;

  private ContactListScreen() {
    super("Accounts", "Edit", new CommandOptions(null, "Contacts", actions));
    // Icons load only while availableIcon is null; a failed load leaves the rest null, and the
    // next construction tries again.
    if (availableIcon == null)
      try {
        availableIcon = Image.createImage("/images/avail.png");
        busyIcon = Image.createImage("/images/busy.png");
        unavailableIcon = Image.createImage("/images/unavail.png");
      } catch (IOException ioe) {}
    super.setListener(this);
  }

  protected static final ContactListScreen getInstance() {
    if (instance == null)
      instance = new ContactListScreen();
    return instance;
  }

  public final void onCommand(String event) {
    if (event == "New") {
      // A new account goes straight to the editor, which shows itself from setAccount.
      Account account = Account.createAccount();
      AccountEditScreen.getInstance().setAccount(account);
    } else if (event == "Contacts") {
      MainScreen.getInstance().show();
    } else if (event == "Edit") {
      Account account = (Account) getSelectedItem();
      if (account != null)
        AccountEditScreen.getInstance().setAccount(account);
    }
  }

  public final void onAccountStatus(Account sender, int state) {
    Canvas main = MainScreen.getInstance();
    if (MainCanvas.display.getCurrent() == this)
      repaint();
    else if (MainCanvas.display.getCurrent() == main && (state == 5 || 
        state == 4 || state == 3))
        main.repaint();
    switch (state) {
      // Only states 3, 2 and 5 raise an alert, each closing after 3000 ms.
      case 3:
        MainCanvas.showAlert(sender.toString(), "Error", AlertType.ERROR, 3000);
        break;
      case 2:
        MainCanvas.showAlert(sender.toString(), "Connected", AlertType.INFO, 3000);
        break;
      case 5:
        MainCanvas.showAlert(sender.toString(), "Disconnected", AlertType.INFO, 3000);
        break;
    }
  }

  public static final void reset() {
    instance = null;
    availableIcon = null;
    busyIcon = null;
    unavailableIcon = null;
  }

  protected final Image getIcon(Object account) {
    if (!(account instanceof Account)) return null;
    switch (((Account) account).getConnectionState()) {
      // States 1 and 4 show the busy icon, 2 the available icon, and any other state the
      // unavailable icon.
      case 1:
      case 4:
        return busyIcon;
      case 2:
        return availableIcon;
      default:
        return unavailableIcon;
    }
  }
  
  protected final String getLabel(Object account) {
    return account.toString();
  }

  protected final Enumeration getItems() {
    return Account.getAccounts();
  }

  protected final int getItemCount() {
    return Account.getAccountCount();
  }


}
