/*
 * A Conversation for one chat address that stores jid, node, domain and resource as attributes,
 * each only when non-null. Two contacts match when they share an account, node and domain.
 * Resource is ignored, so addresses that differ only by resource match.
 */
package unnamed;

public final class Contact extends Conversation {
	public Contact(Account account, String title, String node, String domain, String resource, String jid) {
		super(account, jid, title);
		
		if (jid != null) {
			this.setAttribute("jid", jid);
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

	protected final boolean matches(Conversation other) {
		// the same address of the same account
		return account.equals(other.account) && same(getAttribute("node"), other.getAttribute("node")) && same(getAttribute("domain"), other.getAttribute("domain"));
	}

	private static final boolean same(Object a, Object b) {
		// Two nulls count as equal.
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * A subscription of -1 leaves the current one unchanged.
	 */
	protected final void setSubscription(final int subscription) {
        if (subscription != -1) {
        	this.subscription = subscription;
        }
    }
}
