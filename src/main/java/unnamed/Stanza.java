package unnamed;

/**
 * One chat message: from is the contact that wrote it, or null for one this account sends to
 * the contact to.
 */
public final class Stanza {
	final Conversation from;
	final Conversation to;
	final String body;

	/**
	 * Only from, to and body are kept. toString needs from, or else to, to be non-null.
	 */
	Stanza(Conversation from, Conversation to, String address, String body, int type, String thread) {
		this.from = from;
		this.to = to;
		this.body = body;
	}

	public final String toString() {
		return new StringBuffer().append(from != null ? from.title : to.account.getName()).append(": ").append(body).toString();
	}
}
