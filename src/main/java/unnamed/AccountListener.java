package unnamed;

/**
 * Callback that receives an id string through onResult.
 */
public interface AccountListener {
	public void onResult(String id);
}
