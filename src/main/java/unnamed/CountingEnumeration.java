/*
 * Yields Integers 0 to 5 when the editor holds an existing entry, otherwise 0 to 4, because index
 * starts at -1.
 */
package unnamed;

import java.util.Enumeration;

final class CountingEnumeration implements Enumeration {

	private final AccountEditor editor;


	private int index;


	CountingEnumeration(AccountEditor editor) {
		this.editor = editor;
		this.index = -1;
	}

	public final boolean hasMoreElements() {
		if (AccountEditor.isExisting(this.editor)) {
			return (index < 5);
		}
		return (index < 4);
	}

	public final Object nextElement() {
		this.index++;
		return new Integer(index);
	}

}
