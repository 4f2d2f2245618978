/*
 * Used as the command listener for a borrowed screen: it switches back to the displayable recorded
 * in MainCanvas, restoring full-screen mode when that is a BaseCanvas. It then forwards the
 * command to the recorded listener. Both records are cleared, so each serves one command.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import dornelin.ui.MainCanvas;

//custom dispatcher which assures previous displayable is returned to
//(full screen mode restored for BaseCanvas)
public final class CommandDispatcher implements CommandListener {
	public final void commandAction(Command c, Displayable s) {
		if (MainCanvas.getPreviousDisplayable() != null && MainCanvas.getPreviousDisplayable() instanceof BaseCanvas) {
			((BaseCanvas) MainCanvas.getPreviousDisplayable()).setFullScreenMode(true);
			MainCanvas.display.setCurrent(MainCanvas.getPreviousDisplayable());
		}
		
		// Cleared before the saved listener runs.
		MainCanvas.clearPreviousDisplayable(null);
		
		if (MainCanvas.getPreviousListener() != null) {
			MainCanvas.getPreviousListener().commandAction(c, s);
		}
		
		MainCanvas.clearPreviousListener(null);
	}
}
