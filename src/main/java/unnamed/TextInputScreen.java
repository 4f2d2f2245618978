/*
 * Runs a single reusable TextBox for editing one string and sends the result back to the caller.
 * show saves the current displayable and switches to the box. OK and Cancel both return to the
 * saved screen, but only OK delivers the text, through the listener's setEditedValue.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import dornelin.ui.MainCanvas;

public final class TextInputScreen implements CommandListener {

  private AccountListener listener = null;
  private Displayable returnDisplayable;
  /**
   * One box is reused for every edit; it holds at most 100 characters.
   */
  private final TextBox textBox = new TextBox("", "", 100, TextField.ANY);
  private final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
  private final Command okCommand = new Command("OK", Command.OK, 1);
  private static TextInputScreen instance = null;

  private TextInputScreen() {
    textBox.addCommand(okCommand);
    textBox.addCommand(cancelCommand);
    textBox.setCommandListener(this);
  }

  public static final TextInputScreen getInstance() {
    if (instance == null)
      instance = new TextInputScreen();
    return instance;
  }

  public final void show(AccountListener listener, String label, String text, int inputFlags) {
    this.listener = listener;
    textBox.setTitle(label);
    // Constraints are set before the text so that the new text is checked against the new input
    // flags.
    textBox.setConstraints(inputFlags);
    textBox.setString(text);
    returnDisplayable = MainCanvas.display.getCurrent();
    MainCanvas.display.setCurrent(textBox);
  }

  public final void commandAction(Command c, Displayable d) {
    // Full-screen mode is restored before the canvas is shown again.
    if (returnDisplayable instanceof BaseCanvas)
      ((BaseCanvas) returnDisplayable).setFullScreenMode(true);
    MainCanvas.display.setCurrent(returnDisplayable);
    // The value is delivered after switching back, so the listener's repaint reaches the screen
    // that is now visible.
    if (c == okCommand)
      listener.setEditedValue(textBox.getString());
  }

  public static final void reset() {
    instance = null;
  }

}
