package unnamed;

/**
 * Receives the label of the soft key, menu item or list action that was chosen on a BaseCanvas.
 */
public interface CommandListener2 {
	/**
	 * Called with the chosen label's text; implementations branch on it to pick the action.
	 */
	public void onCommand(String label);
}
