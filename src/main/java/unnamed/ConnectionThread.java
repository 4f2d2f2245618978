package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Base of an account's connection: runs on a thread of its own, takes its work from a blocking
 * event queue and hands what the server sends to the screens listening to it. States: 1
 * connecting, 2 connected, 3 error (retrying), 4 disconnecting, 5 disconnected.
 */
public abstract class ConnectionThread implements Runnable {
	/**
	 * Set while the MIDlet closes; no listener is called then.
	 */
	static boolean stopped = false;

	protected final Account account;
	protected InputStream input = null;
	protected OutputStream output = null;

	/**
	 * Filled by enqueue from any thread and drained by dequeue on the connection thread; the
	 * Vector is also the lock and the wait monitor.
	 */
	private final Vector queue = new Vector();
	private MainScreen rosterListener = null;
	private ChatScreen messageListener = null;
	private ContactListScreen statusListener = null;

	protected ConnectionThread(Account account) {
		this.account = account;
	}

	public final void start() {
		new Thread(this).start();
	}

	protected final void enqueue(Object event) {
		synchronized (queue) {
			queue.addElement(event);
			// notify wakes one thread blocked in dequeue, so each event is taken by exactly one
			// caller.
			queue.notify();
		}
	}

	/**
	 * Waits up to timeout ms (0 waits until an event comes) and returns the oldest event, or null.
	 */
	protected final Object dequeue(long timeout) {
		synchronized (queue) {
			// Rechecked after every wait, because wait can end without an event, for example on an
			// interrupt, which is swallowed here.
			while (queue.isEmpty()) {
				try {
					queue.wait(timeout);
				} catch (InterruptedException ie) {
				}
				// With a timeout there is one wait only: waking to an empty queue returns null
				// instead of waiting another full timeout. A timeout of 0 loops until an event
				// comes.
				if (timeout != 0 && queue.isEmpty()) {
					return null;
				}
			}
			// Taken from the front, so events leave in the order they were queued.
			final Object event = queue.elementAt(0);
			queue.removeElementAt(0);
			return event;
		}
	}

	final void setRosterListener(MainScreen listener) {
		rosterListener = listener;
	}

	final void setMessageListener(ChatScreen listener) {
		messageListener = listener;
	}

	final void setStatusListener(ContactListScreen listener) {
		statusListener = listener;
	}

	protected final void notifyStatus(int state) {
		// Listeners are plain fields, null until set; stopped is checked first so no screen is
		// called while the MIDlet closes.
		if (!stopped && statusListener != null) {
			statusListener.onAccountStatus(account, state);
		}
	}

	/**
	 * A message received: kept in the sender's conversation.
	 */
	protected final void dispatchMessage(Account account, Stanza message) {
		// Stored in the conversation before any listener check, so the history is kept even with
		// no chat screen or while stopping.
		message.from.pushMessage(message);
		if (!stopped && messageListener != null) {
			messageListener.onMessageReceived(account, message);
		}
	}

	/**
	 * A message sent: kept in the recipient's conversation.
	 */
	protected final void dispatchSentMessage(Account account, Stanza message) {
		message.to.pushMessage(message);
		if (!stopped && messageListener != null) {
			messageListener.onMessageSent(account, message);
		}
	}

	/**
	 * An error the server returned for a message to this contact, kept as a line of its chat.
	 */
	protected final void dispatchError(Contact contact, String text) {
		// The contact is the sender, so the error text lands in its conversation under its title.
		dispatchMessage(contact.account, new Stanza(contact, null, null, text, 0, null));
	}

	protected final void dispatchRosterUpdate(Conversation contact) {
		rosterChanged();
	}

	protected final void dispatchContactAdded(Contact contact) {
		rosterChanged();
	}

	protected final void dispatchContactRemoved(Contact contact) {
		// Unregistered before the repaint, so the redraw follows the removal.
		contact.unregister();
		rosterChanged();
	}

	/**
	 * The contact answered this account's request (subscribed or unsubscribed).
	 */
	protected final void dispatchSubscriptionAnswer(Contact contact) {
		rosterChanged();
	}

	/**
	 * The contact asks to see this account's presence.
	 */
	protected final void dispatchSubscribeRequest(Contact contact) {
		// This asks the user instead of repainting; with no roster listener the request is
		// dropped.
		if (!stopped && rosterListener != null) {
			rosterListener.onSubscriptionRequest(contact);
		}
	}

	protected final void dispatchSubscriptionRevoked(Contact contact) {
		rosterChanged();
	}

	private final void rosterChanged() {
		if (!stopped && rosterListener != null) {
			rosterListener.repaint();
		}
	}

	protected abstract boolean connect();

	protected abstract boolean disconnect();

	protected abstract boolean release();

	protected abstract void sendMessage(Conversation contact, String address, String text);

	protected abstract void acceptSubscription(Conversation contact);

	protected abstract void removeFromRoster(Conversation contact);

	protected abstract void addToRoster(String jid, String name);

	protected abstract int getState();
}
