/*
 * Tests the whole MIDlet end to end inside MicroEmulator's headless host; before each test the
 * alice and bob users are set up through XmppProbe, the emulator's stored data is deleted, and the
 * MIDlet is launched up to its contacts screen. The helpers act as the user: press sends key codes
 * to the current ListScreen, menu walks the options menu, type and choose drive TextBoxes and
 * Alerts through their own command listener, and waitFor polls because screens change on other
 * threads. Connections go to a live XMPP server, while the last test feeds a written stream
 * straight to the client's reader.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Headless;

import dornelin.ui.MainCanvas;

/**
 * Starts the real MIDlet under MicroEmulator's headless host for each test and drives its screens
 * with the keys and commands a user has, against the local Prosody (users alice and bob).
 */
public class MidletTest {
	/**
	 * Key codes as the emulator sends them: the arrows, select and the two soft keys; LEFT_SOFT
	 * opens a screen's options menu, while RIGHT_SOFT is its other soft command, such as OK or
	 * Accounts.
	 */
	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	@Before
	public void start() throws Exception {
		XmppProbe.roster("alice", "alicepw", true);
		XmppProbe.roster("bob", "bobpw", true);
		// Deleting the emulator's home directory drops the file record stores, so no accounts
		// saved by an earlier run are loaded at launch.
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		launch();
	}

	@After
	public void stop() {
		if (MainCanvas.getInstance() != null) {
			// Skipped when no MIDlet instance exists, for example when launch failed.
			MainCanvas.getInstance().destroyApp(true);
		}
	}

	static void launch() {
		// The system class loader puts the MIDlet's classes in the test's loader, so checks such
		// as current() == MainScreen.getInstance() see the same singletons and registries the
		// MIDlet uses.
		Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "dornelin.ui.MainCanvas"});
		waitFor("the contacts screen", () -> current() == MainScreen.getInstance());
	}

	static void delete(File f) {
		File[] children = f.listFiles();
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Polls every 20 ms and fails after 10000 ms, naming what it waited for and the screen
		// showing then.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + "; showing " + current());
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	static Displayable current() {
		// Null before the MIDlet has set its display, so waits can begin while launch is still
		// running.
		return MainCanvas.display == null ? null : MainCanvas.display.getCurrent();
	}

	static void show(Displayable screen) {
		waitFor(String.valueOf(screen), () -> current() == screen);
	}

	static void press(int... keys) {
		// Each key goes to whichever screen is current at that moment, so after a key that
		// switches screens the remaining keys reach the new one.
		for (int key : keys) {
			((ListScreen) current()).keyPressed(key);
		}
	}

	/** Opens the screen's options menu and chooses the item at that position. */
	static void menu(int position) {
		press(LEFT_SOFT);
		// position counts DOWN presses from the first item, so 0 chooses the first entry.
		for (int i = 0; i < position; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Chooses a command of the showing TextBox or Alert, as its soft key would. */
	static void choose(String label) throws Exception {
		Displayable d = current();
		// Both members are looked up by reflection and made accessible so the test can call the
		// listener the way a soft key would.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		// Runs the first command whose label matches exactly, then returns; if none matches, the
		// test fails.
		for (Object c : (Vector<?>) commands.invoke(d)) {
			if (((Command) c).getLabel().equals(label)) {
				((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
				return;
			}
		}
		fail("no command " + label + " on " + d);
	}

	/** Types into the text box that FIRE opened, then chooses OK or Cancel. */
	static void type(String text, String command) throws Exception {
		// FIRE on the selected field opens that field's TextBox.
		press(FIRE);
		waitFor("the text box", () -> current() instanceof TextBox);
		((TextBox) current()).setString(text);
		choose(command);
		// Waits for the box to go, since the listener may switch screens after choose returns.
		waitFor("the text box to close", () -> !(current() instanceof TextBox));
	}

	static void alert(String text) {
		// Matches an Alert whose text contains the fragment, so callers need to pass only part of
		// the message.
		waitFor("alert " + text, () -> current() instanceof Alert && ((Alert) current()).getString().indexOf(text) >= 0);
	}

	static List<String> labels(ListScreen screen) {
		List<String> labels = new ArrayList<String>();
		// Reads the items and labels through the same methods the screen uses to draw them.
		for (Object item : Collections.list(screen.getItems())) {
			labels.add(screen.getLabel(item));
		}
		return labels;
	}

	/** Opens a new account in the editor from the account list's "New". */
	static AccountEditScreen newAccountInEditor() {
		// From the contacts screen RIGHT_SOFT opens the account list; there LEFT_SOFT opens a
		// one-item menu that runs New at once, which creates the account the editor shows.
		press(RIGHT_SOFT);
		show(ContactListScreen.getInstance());
		press(LEFT_SOFT);
		show(AccountEditScreen.getInstance());
		return AccountEditScreen.getInstance();
	}

	static Account connectFromEditor(String name, String password) throws Exception {
		// The account is taken before typing, so the caller gets the same object the editor
		// changes.
		Account account = newAccountInEditor().account;
		type(name, "OK");
		// DOWN moves from the Name field to the Password field.
		press(DOWN);
		type(password, "OK");
		menu(0); // Connect
		return account;
	}

	static Account account(String name, String password) {
		// Builds an account without the UI, set to the shipped localhost profile.
		Account account = Account.createAccount();
		account.setName(name);
		account.setPassword(password);
		account.setProfile("localhost");
		return account;
	}

	/** Connects as AccountEditScreen's Connect does, with the contacts screen as roster listener. */
	static Account connect(String name, String password) {
		Account account = account(name, password);
		account.connect();
		account.setRosterListener(MainScreen.getInstance());
		// State 2 is connected; the wait allows for the connection thread finishing the login.
		waitFor(name + " connected", () -> account.getConnectionState() == 2);
		return account;
	}

	static Conversation contactOf(Account account, String node) {
		// Searches all conversations of all accounts for this account and node, and returns null
		// when none matches.
		for (Object c : Collections.list(Conversation.allConversations())) {
			if (((Conversation) c).account == account && node.equals(((Conversation) c).getAttribute("node"))) {
				return (Conversation) c;
			}
		}
		return null;
	}

	@Test
	public void startShowsContactsScreenWithTheShippedProfile() {
		assertEquals("Contacts", MainScreen.getInstance().getTitle());
		// Only the shipped profile file is loaded, so localhost is the one name.
		assertEquals(Collections.singletonList("localhost"), Collections.list(Profile.names()));
		assertEquals("socket://localhost:5222", Profile.get("localhost").getString("server"));
	}

	@Test
	public void accountListNewAndEdit() throws Exception {
		newAccountInEditor();
		// Choosing New has already created the account, before OK is pressed.
		assertEquals(1, Account.getAccountCount());
		press(RIGHT_SOFT); // OK
		show(ContactListScreen.getInstance());
		press(LEFT_SOFT);
		show(AccountEditScreen.getInstance());
		Account second = AccountEditScreen.getInstance().account;
		press(RIGHT_SOFT);
		show(ContactListScreen.getInstance());
		assertEquals(2, labels(ContactListScreen.getInstance()).size());
		// DOWN then FIRE selects the second account and opens it for editing.
		press(DOWN, FIRE);
		show(AccountEditScreen.getInstance());
		assertSame(second, AccountEditScreen.getInstance().account);
		press(RIGHT_SOFT);
		show(ContactListScreen.getInstance());
		press(RIGHT_SOFT);
		show(MainScreen.getInstance());
	}

	@Test
	public void accountEditorStoresTypedValues() throws Exception {
		AccountEditScreen editor = newAccountInEditor();
		type("Alice", "OK");
		show(editor);
		type("Mallory", "Cancel");
		show(editor);
		press(DOWN);
		type("pw", "OK");
		show(editor);
		press(DOWN, FIRE);
		show(AccountEditScreen.profileSelector(editor));
		press(FIRE);
		show(editor);
		// The expected labels show the typed name in lower case, Mallory kept out by Cancel, and
		// one star per character of the password.
		assertEquals("[Name     : [alice], Password : [**], Profile  : [localhost]]", labels(editor).toString());
		Account account = editor.account;
		press(RIGHT_SOFT);
		show(ContactListScreen.getInstance());
		// Account.toString shows the name, then the profile.
		assertEquals("alice localhost", account.toString());
		assertEquals("pw", account.getPassword());
	}

	@Test
	public void accountEditorDiscardsAndDeletes() throws Exception {
		Account account = account("alice", "alicepw");
		new Contact(account, "Bob", "bob", "localhost", null, "bob@localhost");
		press(RIGHT_SOFT);
		show(ContactListScreen.getInstance());
		press(FIRE);
		AccountEditScreen editor = AccountEditScreen.getInstance();
		show(editor);
		type("carol", "OK");
		// Options menu positions in the editor: 0 Connect, 1 Disconnect, 2 Discard Changes, 3
		// Delete.
		menu(2); // Discard Changes
		show(ContactListScreen.getInstance());
		assertEquals("alice", account.getName());
		press(FIRE);
		show(editor);
		menu(3); // Delete
		alert("delete alice");
		// No leaves the account in place; Yes below removes both the account and its one contact.
		choose("No");
		show(editor);
		assertEquals(1, Account.getAccountCount());
		menu(3);
		alert("delete alice");
		choose("Yes");
		show(ContactListScreen.getInstance());
		assertEquals(0, Account.getAccountCount());
		assertEquals(0, Conversation.conversationCount());
	}

	@Test
	public void accountsSavedOnExitLoadAtNextStart() {
		connect("alice", "alicepw");
		// bob has a null password, which the expected result shows as empty after reloading.
		account("bob", null);
		Account.createAccount().setName("carol"); // no profile yet
		menu(2); // Exit
		waitFor("the MIDlet to end", () -> MainCanvas.getInstance() == null);
		// Exit must have ended alice's session, so the server reports no presence of hers under
		// the MIDlet's resource.
		assertFalse("a session of alice's is still open", XmppProbe.ownPresences("alice", "alicepw").contains("/DorneLin"));
		launch();
		List<String> loaded = new ArrayList<String>();
		for (Object a : Collections.list(Account.getAccounts())) {
			loaded.add(a + "/" + ((Account) a).getPassword());
		}
		// Sorted, because the test does not fix the order in which accounts load.
		Collections.sort(loaded);
		assertEquals("[alice localhost/alicepw, bob localhost/, carol <none>/]", loaded.toString());
	}

	@Test
	public void connectAndDisconnect() throws Exception {
		Account alice = connectFromEditor("alice", "alicepw");
		alert("Connected");
		// Connected is state 2 and disconnected state 5; the bound JID has a resource after the
		// bare address.
		assertEquals(2, alice.getConnectionState());
		assertTrue(((String) alice.getAttribute("jid")).startsWith("alice@localhost/"));
		choose("OK");
		waitFor("the alert to close", () -> !(current() instanceof Alert));
		AccountEditScreen.getInstance().setAccount(alice); // as the account list's Edit does
		show(AccountEditScreen.getInstance());
		menu(1); // Disconnect
		alert("Disconnected");
		assertEquals(5, alice.getConnectionState());
		choose("OK");
		waitFor("the alert to close", () -> !(current() instanceof Alert));
		AccountEditScreen.getInstance().setAccount(alice);
		show(AccountEditScreen.getInstance());
		menu(0); // Connect again
		alert("Connected");
		assertEquals(2, alice.getConnectionState());
	}

	@Test
	public void wrongPasswordIsAnError() throws Exception {
		Account bob = connectFromEditor("bob", "wrong");
		alert("Error");
		// A refused login leaves the account in state 3, error.
		assertEquals(3, bob.getConnectionState());
	}

	@Test
	public void contactAddedInEditorReachesRosterAndContactsScreen() throws Exception {
		Account alice = connect("alice", "alicepw");
		menu(0); // Add Contact
		AccountEditor editor = AccountEditor.getInstance();
		show(editor);
		type("bob@localhost", "OK");
		press(DOWN);
		type("Bob", "OK");
		// The second DOWN reaches the field whose FIRE opens the account chooser.
		press(DOWN, DOWN, FIRE);
		waitFor("the account chooser", () -> current() instanceof AccountChooserListener);
		press(FIRE);
		show(editor);
		// Editor items are keyed by Integer position; item 0 is the name field.
		assertEquals("Name     : [bob@localhost]", editor.getLabel(new Integer(0)));
		press(RIGHT_SOFT);
		show(MainScreen.getInstance());
		// The add must reach the server's roster, not only the local list.
		waitFor("bob on alice's server roster", () -> XmppProbe.roster("alice", "alicepw", false).contains("bob@localhost"));
		assertEquals(Collections.singletonList("Bob"), labels(MainScreen.getInstance()));
		assertSame(alice, contactOf(alice, "bob").account);
	}

	@Test
	public void chatMessageReachesTheOtherAccount() throws Exception {
		Account alice = connect("alice", "alicepw");
		Account bob = connect("bob", "bobpw");
		new Contact(alice, "Bob", "bob", "localhost", null, "bob@localhost");
		press(FIRE);
		show(ChatScreen.getInstance());
		type("hello bob", "OK");
		waitFor("the message at bob", () -> contactOf(bob, "alice") != null && contactOf(bob, "alice").countMessages() == 1);
		waitFor("the message in alice's chat", () -> contactOf(alice, "bob").countMessages() == 1);
		// bob's copy is kept under his contact for alice, and its text starts with the sender's
		// title.
		assertEquals("alice: hello bob", contactOf(bob, "alice").messages[0].toString());
		assertEquals(Collections.singletonList("alice: hello bob"), labels(ChatScreen.getInstance()));
	}

	@Test
	public void acceptedSubscriptionShowsPresence() throws Exception {
		Account alice = connect("alice", "alicepw");
		Account bob = connect("bob", "bobpw");
		alice.addToRoster("bob@localhost", "Bob");
		// bob's server forwards alice's request, and the contacts screen, which is roster listener
		// for both accounts, shows the confirm.
		alert("alice@localhost wants to add you");
		choose("Yes");
		show(MainScreen.getInstance());
		waitFor("bob available to alice", () -> contactOf(alice, "bob").getMode() == 0);
		AccountEditor.getInstance().loadEntry(contactOf(bob, "alice"));
		// Item 4 of the contact editor shows the subscription, FROM on bob's side once he has
		// allowed alice.
		assertEquals("Subscription : [FROM]", AccountEditor.getInstance().getLabel(new Integer(4)));
		bob.disconnect();
		// Mode 1 is unavailable, reached when bob's session ends.
		waitFor("bob unavailable to alice", () -> contactOf(alice, "bob").getMode() == 1);
	}

	@Test
	public void removedContactLeavesRosterAndContactsScreen() throws Exception {
		Account alice = connect("alice", "alicepw");
		alice.addToRoster("bob@localhost", "Bob");
		waitFor("bob on alice's server roster", () -> XmppProbe.roster("alice", "alicepw", false).contains("bob@localhost"));
		menu(1); // Remove Contact
		waitFor("bob off the contacts screen", () -> Conversation.conversationCount() == 0);
		// The removal must also reach the server's roster.
		assertFalse(XmppProbe.roster("alice", "alicepw", false).contains("bob@localhost"));
	}

	@Test
	public void alertOverAlertReturnsToTheScreenUnderBoth() throws Exception {
		// A confirm is raised over an open alert; after Yes the display returns to the contacts
		// screen underneath, not to the first alert.
		MainCanvas.showAlert("one", "first", null, 3000);
		alert("first");
		MainCanvas.showConfirm("two", "second", true, null);
		alert("second");
		choose("Yes");
		show(MainScreen.getInstance());
	}

	@Test
	public void conversationKeepsTheLastTenMessages() {
		Conversation bob = new Contact(account("alice", null), "Bob", "bob", "localhost", null, "bob@localhost");
		List<String> expected = new ArrayList<String>();
		// Twelve messages go in; m1 and m2 should be dropped, so the ten kept are m3 to m12.
		for (int i = 1; i <= 12; i++) {
			bob.pushMessage(new Stanza(bob, null, null, "m" + i, 1, null));
			if (i > 2) {
				expected.add("Bob: m" + i);
			}
		}
		assertEquals(10, bob.countMessages());
		// Messages enumerate oldest first.
		assertEquals(expected.toString(), Collections.list(bob.enumerateMessages()).toString());
	}

	@Test
	public void listSelectionStaysWithinTheItems() {
		press(RIGHT_SOFT);
		ContactListScreen list = ContactListScreen.getInstance();
		show(list);
		// DOWN on an empty list leaves nothing selected.
		press(DOWN);
		assertNull(list.getSelectedItem());
		Account alice = account("alice", null);
		Account bob = account("bob", null);
		// After two accounts are added, UP selects the first one.
		press(UP);
		assertSame(alice, list.getSelectedItem());
		// Three DOWNs stop at bob, the last item.
		press(DOWN, DOWN, DOWN);
		assertSame(bob, list.getSelectedItem());
		// Two UPs stop at alice, the first item.
		press(UP, UP);
		assertSame(alice, list.getSelectedItem());
	}

	@Test
	public void menuKeys() throws Exception {
		AccountEditScreen editor = newAccountInEditor(); // the list's one-item menu runs "New" at once
		press(LEFT_SOFT, RIGHT_SOFT, FIRE); // the menu closed unused, so FIRE edits the name
		waitFor("the text box", () -> current() instanceof TextBox);
		choose("Cancel");
		show(editor);
		press(LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE); // held at the last item, Delete
		alert("delete");
		choose("No");
		show(editor);
		press(RIGHT_SOFT);
		show(ContactListScreen.getInstance());
		assertEquals(1, Account.getAccountCount());
	}

	@Test
	public void stanzasMapToSubscriptionsAndModes() throws Exception {
		Account alice = account("alice", "alicepw");
		// The account's own JID lets the reader recognise alice's own presence and skip it.
		alice.setAttribute("jid", "alice@localhost/phone");
		XmppClient client = new XmppClient(alice);
		String stream = "<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>"
				+ "<iq type='result'><query xmlns='jabber:iq:roster'><item jid='carol@localhost' subscription='to'/>"
				+ "<item jid='dave@localhost' subscription='none'/><item jid='erin@localhost' subscription='from'/>"
				+ "<item jid='frank@localhost' subscription='both'/></query></iq>"
				+ "<presence from='alice@localhost/other'/><presence from='carol@localhost/x'/>"
				+ "<presence from='dave@localhost/y'><show>dnd</show><priority>5</priority></presence>"
				+ "<presence from='erin@localhost/z'><show>away</show></presence><presence from='erin@localhost/z' type='unavailable'/>"
				+ "<presence from='carol@localhost' type='subscribe'/><presence from='dave@localhost' type='subscribe'/>"
				+ "<presence from='erin@localhost' type='unsubscribe'/>"
				+ "<message from='carol@localhost/x' type='chat'><body>hi</body></message>"
				+ "<message from='carol@localhost' type='error'><error><text>gone</text></error></message>"
				+ "<iq type='set'><query xmlns='jabber:iq:roster'><item jid='frank@localhost' subscription='remove'/>"
				+ "<item jid='erin@localhost' subscription='to'/></query></iq>"
				+ "</stream:stream>";
		// The stream is parsed from memory, so no server takes part in this test.
		XmppInputStream in = new XmppInputStream(new java.io.ByteArrayInputStream(stream.getBytes("UTF-8")), alice, client);
		java.lang.reflect.Field parser = XmppClient.class.getDeclaredField("parser");
		parser.setAccessible(true);
		// The reader is set into the client's parser field by reflection in place of a connection.
		parser.set(client, in);
		// Moves onto the stream root so that stanzas are read as its children at depth 2.
		in.parser.next();
		// run is called on the test's own thread rather than through a new thread.
		new KeepAliveThread(client).run();
		// Alice's own presence from another resource created no contact, and frank's remove push
		// dropped him.
		assertNull(contactOf(alice, "alice"));
		assertNull(contactOf(alice, "frank"));
		Conversation carol = contactOf(alice, "carol");
		// carol's presence without show or type gives mode 0; her chat message and the error text
		// both end up in her conversation.
		assertEquals("subscription 3 mode 0", "subscription " + carol.getSubscription() + " mode " + carol.getMode());
		assertEquals("[carol: hi, carol: gone]", Collections.list(carol.enumerateMessages()).toString());
		// dave's dnd show gives mode 9, whatever his priority.
		assertEquals("subscription 5 mode 9", "subscription " + contactOf(alice, "dave").getSubscription() + " mode " + contactOf(alice, "dave").getMode());
		// erin's later unavailable presence overrides her away presence, giving mode 1.
		assertEquals("subscription 4 mode 1", "subscription " + contactOf(alice, "erin").getSubscription() + " mode " + contactOf(alice, "erin").getMode());
		// the same address of the same account, its strings made apart from the parsed ones
		assertTrue(carol.equals(new Contact(alice, "Carol", new String("carol"), new String("localhost"), null, null)));
		// The same address under a different account is a different contact.
		assertFalse(carol.equals(new Contact(account("bob", null), "Carol", "carol", "localhost", null, null)));
	}
}
