/*
 * Starts the application, holds the global Display, and runs one shared Alert used for timed
 * messages and Yes/No confirmations. startApp loads the profile and accounts, stores the instance
 * and Display, and shows the main screen. showAlert and showConfirm reuse the same Alert. Each
 * first saves the screen underneath and the confirm listener in static fields, which callers later
 * read back through the getters and clear through the clear methods. destroyApp shuts accounts
 * down and resets every screen singleton so a later start builds them fresh.
 */
package dornelin.ui;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Account;
import unnamed.AccountEditScreen;
import unnamed.AccountEditor;
import unnamed.CommandDispatcher;
import unnamed.ChatScreen;
import unnamed.ContactListScreen;
import unnamed.MainScreen;
import unnamed.Profile;
import unnamed.ResourceAnchor;
import unnamed.TextInputScreen;

public class MainCanvas extends MIDlet {

  /**
   * Every screen and alert switch goes through this field, so it must be set before anything is
   * shown and is null again after destroyApp.
   */
  public static Display display = null;
  private static final Alert alert = new Alert("DorneLin");
  /**
   * Yes/No pairs with swapped command types: showConfirm picks the primary pair (Yes is OK) or the
   * secondary pair (Yes is CANCEL).
   */
  private static final Command yesCommandPrimary = new Command("Yes", Command.OK, 1);
  private static final Command noCommandPrimary = new Command("No", Command.CANCEL, 1);
  private static final Command yesCommandSecondary = new Command("Yes", Command.CANCEL, 1);
  private static final Command noCommandSecondary = new Command("No", Command.OK, 1);
  private static final Command okCommand = new Command("OK", Command.BACK, 1);
  private static Displayable previousDisplayable = null;
  private static CommandListener previousListener = null;
  private static final CommandListener alertListener = new CommandDispatcher();
  private static MainCanvas instance = null;

  public final void startApp() {
    try {
      // A missing or unreadable profile resource is ignored, so startup continues without it.
      Profile.load(new ResourceAnchor().getClass().getResourceAsStream("/profile.xml"));
    } catch (IOException ioe) {
    }
    Account.loadAccounts();
    // Assigned before the main screen is shown, because showing it and any alert it raises use
    // instance and display.
    instance = this;
    display = Display.getDisplay(this);
    MainScreen.getInstance().show();
  }

  public static final MainCanvas getInstance() {
    return instance;
  }

  public void pauseApp() {
  }

  /**
   * Screens are reset before display is nulled, and accounts are shut down first so no connection
   * keeps running against cleared screens.
   */
  public void destroyApp(boolean unconditional) {
    Account.shutdownAll();
    ChatScreen.resetInstance();
    AccountEditScreen.reset();
    ContactListScreen.reset();
    TextInputScreen.reset();
    AccountEditor.clearInstance();
    MainScreen.reset();
    display = null;
    instance = null;
    previousDisplayable = null;
    previousListener = null;
    notifyDestroyed();
  }

  public static final void showAlert(String title, String text, AlertType type, int timeout) {
    // The lock keeps two callers from interleaving changes to the one Alert and to the saved
    // screen and listener.
    synchronized (alert) {
      alert.setTitle(title);
      // Removing every Yes/No command clears whatever an earlier confirmation added, leaving only
      // OK.
      alert.removeCommand(yesCommandPrimary);
      alert.removeCommand(yesCommandSecondary);
      alert.removeCommand(noCommandPrimary);
      alert.removeCommand(noCommandSecondary);
      alert.addCommand(okCommand);
      alert.setString(text);
      alert.setType(type);
      // A plain alert carries no confirm listener, so a stale one from an earlier confirmation
      // cannot be read back.
      previousListener = null;
      alert.setCommandListener(alertListener);
      alert.setTimeout(timeout);
      alert.setIndicator(null);
      // Captured before switching, so it is the screen the user was on; a second alert while one
      // is showing keeps the screen under it.
      if (display.getCurrent() != alert)
        previousDisplayable = display.getCurrent();
      display.setCurrent(alert);
    }
  }

  public static final void showConfirm(String title, String text, boolean primary, CommandListener listener) {
    synchronized (alert) {
      alert.setTitle(title);
      alert.removeCommand(yesCommandPrimary);
      alert.removeCommand(yesCommandSecondary);
      alert.removeCommand(noCommandPrimary);
      alert.removeCommand(noCommandSecondary);
      // OK is removed as well, so the alert shows exactly one Yes/No pair.
      alert.removeCommand(okCommand);
      if (primary) {
        alert.addCommand(yesCommandPrimary);
        alert.addCommand(noCommandPrimary);
      } else {
        alert.addCommand(yesCommandSecondary);
        alert.addCommand(noCommandSecondary);
      }
      alert.setString(text);
      alert.setType(AlertType.ALARM);
      // Saved for later retrieval through getPreviousListener; the Alert itself always reports to
      // the shared dispatcher.
      previousListener = listener;
      alert.setCommandListener(alertListener);
      // FOREVER keeps the confirmation up until the user picks Yes or No.
      alert.setTimeout(Alert.FOREVER);
      alert.setIndicator(null);
      if (display.getCurrent() != alert)
        previousDisplayable = display.getCurrent();
      display.setCurrent(alert);
    }
  }

  public static Displayable getPreviousDisplayable() {
    return previousDisplayable;
  }

  /**
   * Ignores its argument, clears the saved screen and always returns null.
   */
  public static Displayable clearPreviousDisplayable(Displayable dummy) {
    previousDisplayable = null;
    return null;
  }

  public static CommandListener getPreviousListener() {
    return previousListener;
  }

  public static CommandListener clearPreviousListener(CommandListener dummy) {
    previousListener = null;
    return null;
  }
}
