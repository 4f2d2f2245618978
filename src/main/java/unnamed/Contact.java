package unnamed;

public final class Contact extends Conversation {
	public Contact(Account account, String status, String node, String domain, String resource, String uid) {
		super(account, uid, status);
		
		if (uid != null) {
			this.setAttribute("jid", uid);
		}
		
		if (node != null) {
			this.setAttribute("node", node);
		}
		
		if (domain != null) {
			this.setAttribute("domain", domain);
		}
			
		if (resource != null) {
			this.setAttribute("resource", resource);
		}
	}

	protected final boolean matches(Conversation uid) {
		// node and domain are compared by reference with ==, so equal strings held as different
		// objects do not match.
		return getAttribute("node") == uid.getAttribute("node") && getAttribute("domain") == uid.getAttribute("domain");
	}

	/**
	 * A slot of -1 leaves the current rank unchanged.
	 */
	protected final void setSlot(final int slot) {
        if (slot != -1) {
        	this.rank = slot;
        }
    }
}
