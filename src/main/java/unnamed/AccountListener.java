package unnamed;

/**
 * Callback that receives the text entered in TextInputScreen through setEditedValue.
 */
public interface AccountListener {
	public void setEditedValue(String value);
}
