package unnamed;

/**
 * Callback that receives an id string through setEditedValue.
 */
public interface AccountListener {
	public void setEditedValue(String id);
}
