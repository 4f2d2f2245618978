package unnamed;

/**
 * One event of a connection's queue: its code and its value; -1 marks no code.
 */
final class ListEntry {
  
  protected int event = -1;
  protected Object value;
  
  protected ListEntry(int event, Object value) {
    this.event = event;
    this.value = value;
  }
}
