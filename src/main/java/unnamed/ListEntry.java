package unnamed;

/**
 * Pairs a value with its list position; -1 marks no position.
 */
final class ListEntry {
  
  protected int index = -1;
  protected Object value;
  
  protected ListEntry(int index, Object value) {
    this.index = index;
    this.value = value;
  }
}
