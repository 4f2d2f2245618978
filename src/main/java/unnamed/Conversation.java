/*
 * Ties a chat partner or group to an Account and keeps its ten newest messages, newest first, in a
 * fixed array, plus free-form attributes in a hashtable. Every constructed instance joins a shared
 * static registry, which can be enumerated, counted, cleared or pruned per account. Equality is
 * decided by the subclass's matches. Sending, roster removal and subscription acceptance are
 * passed on to the account.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Conversation {
	public final Account account;

	public final String name;

	public final String title;

	public int subscription = 2;

	public int mode = 1;

	public final Stanza[] messages = {null, null, null, null, null,
									  null, null, null, null, null};
	private static final Vector registry = new Vector();

	private final Hashtable attributes;


	/**
	 * A null account throws before registration. Otherwise the object enters the registry while
	 * its subclass constructor has not yet run.
	 */
	public Conversation(final Account account, final String name, final String title) {
		if (account != null) {
			this.account = account;
			this.name = name;
			this.title = title;
			this.attributes = new Hashtable();
			registry.addElement(this);
		} else {
			throw new NullPointerException("account cannot be NULL");
		}
	}

	// Inserts at the front and shifts older messages back; the oldest falls off when full.
	protected final void pushMessage(Stanza t) {
        // swap carries the element pushed out of the previous slot. Example: with [A,B,null,...],
        // pushing T gives [T,A,B,null,...], and the loop stops at the first empty slot.
        Stanza tmp = null, swap = messages[0];
		messages[0] = t;
		for (int i = 1; i < 10; i++) {
			tmp = swap;
			swap = messages[i];
            messages[i] = tmp;
           	if (swap == null) {
                 break;
           	}
		}
	}

	public final synchronized Enumeration enumerateMessages() {
		return (new MessageEnumerator(this));
	}

	public final synchronized int countMessages() {
		int count = 0;
		for (int i = 10-1; i >= 0; --i) {
			if (messages[i] != null) {
				count++;
			}
		}
		return count;
	}

	public final synchronized void sendText(String c, String m) {
		// The argument c is not used; the text goes to the account with null as the middle
		// argument.
		this.account.sendMessage(this, null, m);
	}

	public final synchronized void removeFromAccount() {
		account.removeFromRoster(this);
	}

	public final int getMode() {
		return this.mode;
	}

	public final int getSubscription() {
		return this.subscription;
	}

	public final void setAttribute(Object key, Object value) {
		this.attributes.put(key, value);
	}

	public final Object getAttribute(Object key) {
		return attributes.get(key);
	}
	
	public final boolean equals(final Object cg) {
		if (cg instanceof Conversation) {
			return matches((Conversation) cg);
		} else {
			return false;
		}
	}

	public static final synchronized Enumeration allConversations() {
		return registry.elements();
	}

	public static final synchronized int conversationCount() {
		return registry.size();
	}

     protected final boolean unregister() {
        return (registry.removeElement(this));
     }

    protected abstract boolean matches(Conversation cg);


	protected final static void clearRegistry() {
		registry.removeAllElements();
	}

	protected static void removeAllFor(Account account) {
		synchronized (registry) {
			int size = registry.size();
			// After a removal, size and index both step back, so the element that slid into this
			// slot is checked next.
			for (int index = 0; index < size; index++) {
				Conversation conversation = (Conversation)registry.elementAt(index);
				if (conversation.account.equals(account)) {
					registry.removeElementAt(index);
					--size;
					--index;
				}
			}
		}
	}

   public final synchronized void acceptSubscription() {
	   account.acceptSubscription(this);
   }
}
