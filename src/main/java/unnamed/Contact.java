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
		// the same address of the same account
		return account.equals(uid.account) && same(getAttribute("node"), uid.getAttribute("node")) && same(getAttribute("domain"), uid.getAttribute("domain"));
	}

	private static final boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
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
