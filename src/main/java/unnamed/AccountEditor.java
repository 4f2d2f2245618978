/*
 * A singleton list screen for creating a roster contact or viewing an existing one, holding the
 * contact's name, alias, icon, account and subscription in fields that the row labels read. show()
 * starts a blank new contact on the first account, while loadEntry() copies an existing
 * Conversation in and adds a sixth row. "edit" opens a text prompt for the name or alias row, and
 * the typed text returns through setEditedValue(). "OK" adds a new contact to its account's
 * roster; OK, Cancel and a Chat with a loaded entry then wipe the fields through clearState().
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class AccountEditor extends ListScreen implements AccountListener,
        CommandListener2 {
    /**
     * onCommand compares commands with ==, which matches only the same string instance; string
     * literals are interned, so these constants match the literals used there.
     */
    private static final String[] commandLabels = {"Chat", "Cancel"};

    private String contactName;
    private String contactAlias;
    private Image icon;
    private Account account;
    private String subscription;

    private AccountChooserListener accountChooser;

    /**
     * True after loadEntry and false after show(). It decides whether OK adds to the roster,
     * whether edit is ignored, and whether five or six rows appear.
     */
    private boolean editingExisting = false;

    private static AccountEditor instance = null;

    private Conversation contactEntry = null;

    private AccountEditor() {
        super("Accounts", "edit", new CommandOptions(null, "OK", commandLabels));
        this.accountChooser = new AccountChooserListener(this);
        this.setListener(this);
    }

    /**
     * Built on first call. clearInstance() drops it so the next call builds a fresh editor with
     * empty fields.
     */
    protected static final AccountEditor getInstance() {
        if (AccountEditor.instance == null)
            AccountEditor.instance = new AccountEditor();

        return AccountEditor.instance;
    }

    public final void show() {
        this.editingExisting = false;
        // Needs at least one account, since nextElement() on an empty Enumeration throws
        // NoSuchElementException.
        this.account = (Account) Account.getAccounts().nextElement();
        // A new contact starts as subscription 2, shown as "NONE", with the mode-1 icon.
        this.subscription = AccountEditor.subscriptionLabel(2);
        this.icon = MainScreen.iconFor(1);
        super.show();
    }

    protected final void loadEntry(final Conversation con) {
        // A null conversation leaves the editor untouched and not shown.
        if (con == null)
            return;

        this.contactEntry = con;
        this.contactName  = con.name;
        this.contactAlias = con.title;
        this.account    = con.account;
        this.icon = MainScreen.iconFor(con.getMode());
        // Subscriptions outside 2 to 5 show as "ERROR" in the subscription row.
        this.subscription = AccountEditor.subscriptionLabel(con.getSubscription());

        this.editingExisting = true;

        super.show();
    }

    private static final String subscriptionLabel(final int subscription) {
        switch (subscription) {
            case 2 : return "NONE";
            case 3 : return "BOTH";
            case 4 : return "TO";
            case 5 : return "FROM";
        }
        return "ERROR";
    }

    public final void onCommand(final String cmd) {
        if (cmd == "OK") {
            // add the contact if it is a new one - then return to the
            // main screen

            if (this.editingExisting) {
                this.clearState();
                MainScreen.getInstance().show();
            } else {
                // Only new contacts reach the roster, using whatever name and alias were typed.
                this.account.addToRoster(this.contactName, this.contactAlias);
                this.clearState();
                MainScreen.getInstance().show();
            }
        } else if (cmd == "Cancel") {
            this.clearState();
            MainScreen.getInstance().show();
        } else if (cmd == "Chat") {
            // Chat acts only for a loaded entry, and hands it to ChatScreen before clearState
            // nulls contactEntry.
            if (this.contactEntry != null) {
                ChatScreen.getInstance().setSession(this.contactEntry);

                this.clearState();
            }

        } else if (cmd == "edit") {
            // Existing contacts are read-only, so edit does nothing for them.
            if (this.editingExisting)
                return;

            // currentSelection is the row index, using the same numbering as getLabel: 0 name, 1
            // alias, 2 icon, 3 account, 4 subscription, 5 properties.
            switch (super.currentSelection) {
                case 0: /* contact name */ {
                    // A null name is shown as "" so the prompt starts blank. setEditedValue later
                    // reads currentSelection again to pick the field, so the selection must stay
                    // on this row meanwhile.
                    TextInputScreen.getInstance().show(this, "Contact Name",
                            (this.contactName == null) ? "" : this.contactName,
                            TextField.SENSITIVE);

                    return;
                }
                case 1: /* contact alias */ {

                    TextInputScreen.getInstance().show(this, "Contact Alias",
                            (this.contactAlias == null) ? "" : this.contactAlias,
                            TextField.SENSITIVE);

                    return;
                }
                case 2: /* icon row */ {
                    return;
                }
                case 3: /* account chooser field */ {
                    // Preselects the current account in the chooser.
                    this.accountChooser.setSelectedItem(this.account);
                    return;
                }
                case 4: /* subscription row */
                    return;

                case 5: /* view contact properties */
                    return;

                default:
                    return;
            }
        }
    }

    private final void clearState() {
        /*
         * Drops the editing state of the account editor (since
         * we are done editing a contact).
         */
        this.contactEntry = null;
        this.contactName  = null;
        this.contactAlias = null;
        this.account      = null;
        this.subscription = null;
        this.icon         = null;
    }
    
    static final boolean isExisting(final AccountEditor editor) {
        return editor.editingExisting;
    }

    final void setAccount(final Account account) {
        this.account = account;
    }

    final void refreshFromSuper() {
        super.show();
    }

    final void resetFromSuper() {
        super.show();
    }

    public static final void clearInstance() {
        AccountEditor.instance = null;
    }

    protected final int getItemCount() {
        // Row 5, "View properties", exists only for an existing contact.
        return (this.editingExisting) ? 6 : 5;
    }

    protected final Image getIcon(final Object tag) {
        // Row tags are Integer indexes; any other tag gets no icon, and only row 2 returns one.
        if (!(tag instanceof Integer))
            return null;

        final int index = ((Integer) tag).intValue();

        switch (index) {
            case 2 : { return this.icon; }
        }

        return null;
    }

    protected final Enumeration getItems() {
        return new CountingEnumeration(this);
    }

    protected final String getLabel(final Object tag) {
        if (!(tag instanceof Integer))
            return null;

        // Auto-unboxing here gives the same int as intValue() in getIcon.
        final int index = (Integer) tag;

        switch (index) {
            // Row 2 has an empty label, so that row shows only its icon.
            case 2: { return ""; }
            case 3: {
                return "Account  : [" + this.account.toString() + "]";
            }
            case 0: {
                return "Name     : [" + this.contactName + "]";
            }
            case 1: {
                return "Alias    : [" + this.contactAlias + "]";
            }
            case 4: {
                return "Subscription : [" + this.subscription + "]";
            }
            case 5: {
                return "View properties > ";
            }
            default:
                return null;
        }
    }

    public final void setEditedValue(final String entry) {
        // Only rows 0 and 1 store the text; any other selection just redraws the list.
        switch (super.currentSelection) {
            case 0: {
                this.contactName = entry;
                break;
            }
            case 1: {
                this.contactAlias = entry;
                break;
            }
        }
        // Re-showing the list rebuilds the labels, so the new name or alias appears at once.
        super.show();
    }
}
