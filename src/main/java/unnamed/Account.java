/*
 * Keeps a static registry of accounts, each with a name, password, profile and attribute map, and
 * forwards chat operations to a connection that connect creates on demand. loadAccounts fills the
 * registry from the "Accounts" record store at startup, one XML record per account, and
 * shutdownAll writes it back, then disconnects and disposes every connection and clears the
 * registries. The roster, message and listener calls do nothing until connect has created a
 * connection, so listeners must be set after a successful connect.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Account {
	private String name;
	private String password;
	
	private Profile profile = null;
	/**
	 * Free-form per-account values; reads and writes go through the instance lock in getAttribute
	 * and setAttribute.
	 */
	private final Hashtable attributes;
	/**
	 * Null until connect builds one, and null again after disposeConnection, so the next connect
	 * builds a fresh one.
	 */
	private ConnectionThread connection;
	
	/**
	 * Shared by all accounts: createAccount and loadAccounts append, removeAccount and shutdownAll
	 * remove, and saveAccounts persists it in this order.
	 */
	private static final Vector accounts = new Vector();
	
	private int retryCount = 0;
	private String label = null;
	
	private Account() {
		this.attributes = new Hashtable();
		reset();
	}

	public final synchronized void setAttribute(Object key, Object val) {
		attributes.put(key, val);
	}
	
	public final synchronized Object getAttribute(Object key) {
		return this.attributes.get(key);
	}
	
	/**
	 * Always returns true; release runs before the reference is dropped so the connection can free
	 * its resources.
	 */
	private final boolean disposeConnection() {
		if (this.connection != null) {
			this.connection.release();
			this.connection = null;
		}
		
		return true;
	}
	
	public final synchronized String toString() {
		return new StringBuffer().append((this.name == null ? "<anonymous>" : name)).append(" ").append((this.profile == null || this.profile.getName() == null ? "<none>" : this.profile.getName())).toString();
	}
	
	/**
	 * An existing connection is reused. Otherwise the profile id picks the client, and only id 1
	 * creates one. No profile, or any other id, returns false and leaves no connection behind.
	 */
	public final synchronized boolean connect() {
		if (this.connection != null) {
			return this.connection.connect();
		}
		
		if (this.profile == null) {
			return false;
		}
		
		switch(this.profile.getId()) {
		case 1:
			this.connection = new XmppClient(this);
			return this.connection.connect();
		}
		
		return false;
	}

	public final synchronized boolean disconnect() {
		if (this.connection != null) {
			this.connection.disconnect();
		}
		
		return true;
	}
	
	/**
	 * Unlike addToRoster these three are not synchronized, and without a connection the request is
	 * dropped silently.
	 */
	protected final void sendMessage(Conversation conversation, String address, String text) {
		if (this.connection != null) {
			this.connection.sendMessage(conversation, address, text);
		}
	}

	protected final void acceptSubscription(Conversation conversation) {
		if (this.connection != null) {
			this.connection.acceptSubscription(conversation);
		}
	}
	
	protected final void removeFromRoster(Conversation conversation) {
		if (this.connection != null) {
			this.connection.removeFromRoster(conversation);
		}
	}
	
	public final synchronized void addToRoster(String jid, String name) {
		if (this.connection != null) {
			// A null jid or name is ignored rather than passed on.
			if (jid != null && name != null) {
				this.connection.addToRoster(jid, name);
			}
		}
	}

	public final int getPresenceCode() {
		return 0;
	}
	
	public final String getStatusText() {
		return null;
	}
	
	/**
	 * Only reaches an existing connection, so a listener set before connect is lost.
	 */
	public final synchronized void setRosterListener(MainScreen listener) {
		if (this.connection != null) {
			this.connection.setRosterListener(listener);
		}
	}
	
	public final synchronized void setMessageListener(ChatScreen listener) {
		if (this.connection != null) {
			this.connection.setMessageListener(listener);
		}
	}
	
	public final synchronized void setStatusListener(ContactListScreen listener) {
		if (this.connection != null) {
			this.connection.setStatusListener(listener);
		}
	}

	/**
	 * The account joins the registry at once, so shutdownAll saves it even if no field was set.
	 */
	public static final Account createAccount() {
		Account account;
		
		accounts.addElement(account = new Account());
		
		return account;
	}
	

	public final synchronized void reset() {
		this.name = "<anonymous>";
		this.password = null;
		this.profile = null;
	}
	
	/**
	 * disconnect runs before disposeConnection so the call reaches the connection while it is still
	 * referenced.
	 */
	public static final synchronized void removeAccount(Account account) {
		account.disconnect();
		account.disposeConnection();
		
		accounts.removeElement(account);
	}
	
	public static final synchronized Enumeration getAccounts() {
		return accounts.elements();
	}
	
	public static final synchronized int getAccountCount() {
		return accounts.size();
	}
	
	/**
	 * The stopped flag is raised first, and accounts are saved while the registry is still full.
	 */
	public static final void shutdownAll() {
		ConnectionThread.stopped = true;
		saveAccounts();
		
		Account account;
		Enumeration accountEnum;
		
		accountEnum = accounts.elements();
		
		while (accountEnum.hasMoreElements()) {
			account = (Account) accountEnum.nextElement();
			account.disconnect();
			account.disposeConnection();
		}
		
		try {
			// The pause gives disconnects time to run before the second pass disposes any
			// connection still held.
			Thread.sleep(800L);
		} catch (final InterruptedException ex) {
			ex.printStackTrace();
		}
		
		accountEnum = accounts.elements();
		
		while (accountEnum.hasMoreElements()) {
			account = (Account) accountEnum.nextElement();
			account.disposeConnection();
		}
		
		// The account list is emptied first, then the conversation and profile registries.
		accounts.removeAllElements();
		
		Conversation.clearRegistry();
		Profile.clearAll();
	}
	
	public final String getProfileName() {
		if (this.profile != null) {
			return this.profile.getName();
		}
		
		return null;
	}
	
	/**
	 * Reselecting the current profile name returns early. A null or unknown name throws
	 * IllegalArgumentException and keeps the old profile.
	 */
	public final void setProfile(String profileName) {
		if (this.profile != null && this.profile.getName().equals(profileName)) {
			return;
		}
		
		Profile profile;
		
		if (profileName != null) {
			if ((profile = Profile.get(profileName)) != null) {
				this.profile = profile;
				

				return;
			}
		}
		
		throw new IllegalArgumentException("invalid profile name");
	}
	
	public final String getName() {
		return name;
	}
	
	public final void setName(String name) {
		this.name = name;
	}
	
	public final String getPassword() {
		return password;
	}
	
	public final void setPassword(String password) {
		this.password = password;
	}
	
	public final Profile getProfile() {
		return profile;
	}

	/**
	 * Without a connection the fixed code 5 is reported, both before connect and after disposal.
	 */
	public final int getConnectionState() {
		if (this.connection == null) {
			return 5;
		}
		
		return this.connection.getState();
	}
	
	/**
	 * Clears the stopped flag so connections may run again. Records that fail to parse are
	 * skipped. A store error is printed, and accounts read before it remain.
	 */
	public static synchronized void loadAccounts() {
		ConnectionThread.stopped = false;
		
		try {
			// The true flag creates the store when it does not exist yet.
			final RecordStore store = RecordStore.openRecordStore("Accounts", true);
			final RecordEnumeration recordEnum = store.enumerateRecords(null, //filter
					null, 						//comparator
					false);							//keep updated
			Account account;
			
			while (recordEnum.hasNextElement()) {
				final byte[] data = recordEnum.nextRecord();
				final ByteArrayInputStream bais = new ByteArrayInputStream(data);
				boolean ok;
				account = new Account();
				
				ok = account.readRecord(bais);
								
				if (ok) accounts.addElement(account);
				else account.disposeConnection();
			}
			store.closeRecordStore();
		} catch (final RecordStoreFullException ex) {
			ex.printStackTrace();
		} catch(final RecordStoreNotFoundException ex) {
			ex.printStackTrace();
		} catch (final RecordStoreException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Deletes and recreates the store, so it ends up holding exactly the current registry, one
	 * record per account.
	 */
	private static synchronized void saveAccounts() {
		final Enumeration accountEnum = accounts.elements();
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			RecordStore.deleteRecordStore("Accounts");
			final RecordStore store = RecordStore.openRecordStore("Accounts", true);
			Account account;
			try {
				while (accountEnum.hasMoreElements()) {
					account = (Account) accountEnum.nextElement();
					// The buffer is reused, so it is cleared before each account is written.
					baos.reset();
					// An account whose XML fails to write is skipped and the rest are still saved.
					if (account.writeRecord(baos)) {
						final byte[] data = baos.toByteArray();
						store.addRecord(data, 0, data.length);
					}
				}
			} finally {
				// The store is closed even when addRecord fails.
				store.closeRecordStore();
			}
		} catch (final RecordStoreFullException ex) {
		} catch(final RecordStoreNotFoundException ex) {
		} catch (final RecordStoreException ex) {
		} finally {
			try {
				baos.close();
			} catch (final IOException ex) {}
		}
	}

	/**
	 * Writes one XML document per account, with name, password and profile elements; a null value
	 * gives an empty element.
	 */
	private final boolean writeRecord(OutputStream os) {
		final XmlElement e = new XmlElement();
		try {
			e.start(os, null);
			e.writeDeclaration(null, null);
			e.startTag(null, "account");

			e.writeElement(null, "name", this.name);
			e.writeElement(null, "password", this.password);
			e.writeElement(null, "profile", getProfileName());

			e.endTag(null, "account");
			e.flush();
			e.close();

			return true;
		} catch (final IOException ex) {
			return false;
		}
	}
	
	/**
	 * Reads in the order writeRecord writes: the first next enters account, then one next each for
	 * name, password and profile. On a parse or I/O error it returns false, and fields already
	 * read stay set.
	 */
	private final boolean readRecord(InputStream is) {
		final XmlReader reader = new XmlReader();
		try {
			reader.parse(is, null);
			
			reader.next();
			
			reader.next();
			this.name = reader.getText();
			reader.next();
			this.password = reader.getText();
			reader.next();
			this.profile = Profile.get(reader.getText());
			
			return true;
		} catch (final ParseException ex) {
			return false;
		} catch (final IOException ex) {
			return false;
		}
	}
}
