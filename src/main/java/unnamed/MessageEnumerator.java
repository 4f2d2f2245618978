/*
 * Walks owner.messages from slot 9 down to 0, skipping null slots, so messages come out from the
 * highest index to the lowest.
 */
package unnamed;

import java.util.Enumeration;

final class MessageEnumerator implements Enumeration {
	private final Conversation owner;
	
	private int index;
	
	MessageEnumerator(Conversation owner) {
		this.owner = owner;
		
		index = 9;
	}
	
	public final boolean hasMoreElements() {
		int i;
		
		for(i = index;  i >= 0 && owner.messages[i] == null; --i);
		
		return i >= 0;
	}
	
	public final Object nextElement() {
		for(; index >= 0 && owner.messages[index] == null; --index);
		
		return index >= 0 ? owner.messages[index--] : null;
	}
}
