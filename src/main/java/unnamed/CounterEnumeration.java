/*
 * Yields Integer 0, 1 and 2, then hasMoreElements turns false; each new instance restarts at 0.
 */
package unnamed;

import java.util.Enumeration;

final class CounterEnumeration implements Enumeration {
	private int counter = -1;
	
	CounterEnumeration(AccountEditScreen screen) { }

	public final boolean hasMoreElements() {
		if (this.counter < 2) {
			return true;
		}
		return false;
	}
	
	public final Object nextElement() {
		return new Integer(++this.counter);
	}
}
