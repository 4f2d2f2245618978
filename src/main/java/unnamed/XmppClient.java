package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.pki.CertificateException;

import org.apache.commons.codec.binary.Base64;
import org.xmlpull.v1.XmlSerializer;

public final class XmppClient extends ConnectionThread {
    private StreamConnection connection;
    private OutputStream outputStream;
    private InputStream inputStream;
    private static final ListEntry QUIT_EVENT = new ListEntry(51, null);
    private XmppInputStream parser;
    private XmppOutputStream writer;
    private int state;
    private int retryCount;

    public XmppClient(Account account) {
        super(account);
        this.connection = null;
        this.outputStream = null;
        this.inputStream = null;
        this.parser = null;
        this.writer = null;
        this.state = 0;
    }

    public final void run() {
        int retryLimit = this.account.getProfile().getInt("autoretry");
        while (this.state == 1) {
            this.retryCount++;
            try {
                this.connection = (StreamConnection) Connector.open(
                        this.account.getProfile().getString("server"),
                        Connector.READ_WRITE, true);
                this.inputStream = this.input = this.connection.openInputStream();
                this.outputStream = this.output = this.connection.openOutputStream();
                this.writer = new XmppOutputStream(this.output, this.account);
                this.parser = new XmppInputStream(this.input, this.account, this);
                this.parser.readFeatures();
                if (this.parser.tlsSupported && !this.parser.plainSaslSupported) {
                    XmlSerializer starttls = this.writer.serializer.startTag(null, "starttls");
                    this.writer.serializer.attribute(null, "xmlns", "urn:ietf:params:xml:ns:xmpp-tls");
                    starttls.endTag(null, "starttls");
                    this.writer.serializer.flush();
                    this.parser.readProceed();
                    throw new IOException("TLS not supported in this build");
                }
                if (this.parser.plainSaslSupported) {
                    // SASL PLAIN: "\0" username "\0" password, Base64-encoded
                    String credentials = new StringBuffer()
                            .append("\u0000").append(this.account.getName())
                            .append("\u0000").append(this.account.getPassword()).toString();
                    String encoded = Base64.encodeBase64String(credentials.getBytes());
                    this.writer.serializer.startTag(null, "auth");
                    this.writer.serializer.attribute(null, "xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");
                    this.writer.serializer.attribute(null, "mechanism", "PLAIN");
                    this.writer.serializer.text(encoded);
                    this.writer.serializer.endTag(null, "auth");
                    this.writer.serializer.flush();
                    this.parser.readSuccess();
                    this.writer.resetOutput(this.outputStream);
                    this.parser.input = this.inputStream;
                    this.parser.reset();
                    this.parser.readFeatures();
                }
                if (this.parser.bindSupported) {
                    this.writer.packetId++;
                    this.writer.serializer.startTag(null, "iq");
                    this.writer.serializer.attribute(null, "type", "set");
                    this.writer.serializer.attribute(null, "id", String.valueOf(this.writer.packetId));
                    this.writer.serializer.startTag(null, "bind");
                    this.writer.serializer.attribute(null, "xmlns", "urn:ietf:params:xml:ns:xmpp-bind");
                    this.writer.serializer.startTag(null, "resource");
                    this.writer.serializer.text(new StringBuffer().append("DorneLin")
                            .append(System.currentTimeMillis()).toString());
                    this.writer.serializer.endTag(null, "resource");
                    this.writer.serializer.endTag(null, "bind");
                    this.writer.serializer.endTag(null, "iq");
                    this.writer.serializer.flush();
                    this.parser.readBindResult();
                    if (!this.parser.bound) {
                        throw new IOException("Jid could not be parsed\n");
                    }
                    this.writer.packetId++;
                    this.writer.serializer.startTag(null, "iq");
                    this.writer.serializer.attribute(null, "type", "set");
                    this.writer.serializer.attribute(null, "id", String.valueOf(this.writer.packetId));
                    XmlSerializer session = this.writer.serializer.startTag(null, "session");
                    this.writer.serializer.attribute(null, "xmlns", "urn:ietf:params:xml:ns:xmpp-session");
                    session.endTag(null, "session");
                    this.writer.serializer.endTag(null, "iq");
                    this.writer.serializer.flush();
                    this.parser.readBindResult();
                }
                synchronized (this) {
                    if (this.state == 4) {
                        throw new IOException("disconnected during setup");
                    }
                    this.state = 2;
                }
                this.notifyStatus(this.state);
                processEvents();
                this.state = 5;
                this.notifyStatus(this.state);
            } catch (CertificateException e) {
            } catch (IOException e) {
            } catch (IllegalStateException e) {
            } catch (Exception e) {
            } finally {
                try {
                    if (this.connection != null) {
                        this.connection.close();
                        this.connection = null;
                    }
                    if (this.writer != null) {
                        this.writer.close();
                        this.writer = null;
                    }
                    if (this.parser != null) {
                        this.parser.close();
                        this.parser = null;
                    }
                } catch (IOException ioe) {
                }
                // a finished session ends the retry loop
                if (this.state == 5) {
                    break;
                }
                if (this.state != 4) {
                    this.state = 3;
                    this.notifyStatus(this.state);
                }
            }
            while (this.state == 3) {
                try {
                    Thread.sleep(1000L);
                    synchronized (this) {
                        if (this.state == 3 && retryLimit > this.retryCount) {
                            this.state = 1;
                            this.notifyStatus(this.state);
                        }
                    }
                } catch (InterruptedException ie) {
                }
            }
        }
        if (this.state != 5) {
            this.state = 5;
            this.notifyStatus(this.state);
        }
        this.release();
    }

    private final void processEvents() throws IOException {
        this.writer.writePresence(null,
                this.account.getAttribute("jid").toString(),
                null,
                this.presenceToString(this.account.getPresenceCode()),
                this.account.getStatusText(),
                -129);
        new KeepAliveThread(this).start();
        this.writer.packetId++;
        this.writer.serializer.startTag(null, "iq");
        this.writer.serializer.attribute(null, "type", "get");
        this.writer.serializer.attribute(null, "id", String.valueOf(this.writer.packetId));
        XmlSerializer query = this.writer.serializer.startTag(null, "query");
        this.writer.serializer.attribute(null, "xmlns", "jabber:iq:roster");
        query.endTag(null, "query");
        this.writer.serializer.endTag(null, "iq");
        this.writer.serializer.flush();
        while (this.state == 2) {
            ListEntry entry = (ListEntry) this.dequeue(0L);
            if (entry.event == 52) {
                if (this.state == 2 && entry.value != null && entry.value instanceof Stanza) {
                    this.writer.writeMessage(this.account.getAttribute("jid").toString(),
                            (Stanza) entry.value);
                    this.dispatchSentMessage(this.account, (Stanza) entry.value);
                }
            } else if (entry.event == 53) {
                if (this.state == 2 && entry.value != null && entry.value instanceof Conversation) {
                    Conversation contact = (Conversation) entry.value;
                    this.writer.writeRosterItem(contact.name, contact.title, "both");
                    this.writer.writePresence(contact.name, null, "subscribe", null, null, -129);
                }
            } else if (entry.event == 54) {
                if (this.state == 2 && entry.value != null && entry.value instanceof Conversation) {
                    Conversation contact = (Conversation) entry.value;
                    this.writer.writeRosterItem(contact.name, contact.title, "remove");
                }
            } else if (entry.event == 55) {
                if (this.state == 2) {
                    this.writer.writePresence(null,
                            this.account.getAttribute("jid").toString(),
                            null,
                            this.presenceToString(this.account.getPresenceCode()),
                            this.account.getStatusText(),
                            -129);
                }
            } else if (entry.event == 56) {
                if (this.state == 2 && entry.value != null && entry.value instanceof Conversation) {
                    Conversation contact = (Conversation) entry.value;
                    this.writer.writePresence(contact.name, null, "subscribed", null, null, -129);
                    this.writer.writePresence(contact.name, null, "probe", null, null, -129);
                }
            } else if (entry.event == 51) {
                if (this.state == 2) {
                    this.writer.writePresence(null, null, "unavailable", null, null, -129);
                }
                this.state = 4;
                this.notifyStatus(this.state);
                if (this.writer != null) {
                    try {
                        this.writer.close();
                    } catch (IOException ioe) {
                    }
                }
                if (this.connection != null) {
                    try {
                        this.connection.close();
                    } catch (IOException ioe) {
                    }
                }
            }
        }
    }

    protected final synchronized boolean connect() {
        this.retryCount = 0;
        if (this.state == 0 || this.state == 5) {
            this.state = 1;
            this.notifyStatus(this.state);
            this.start();
            return true;
        }
        return false;
    }

    protected final synchronized boolean disconnect() {
        switch (this.state) {
            case 0:
            case 1:
            case 3:
                this.state = 4;
                this.notifyStatus(this.state);
                if (this.writer != null) {
                    try {
                        this.writer.close();
                    } catch (IOException ioe) {
                    }
                }
                if (this.connection != null) {
                    try {
                        this.connection.close();
                    } catch (IOException ioe) {
                    }
                }
                return true;
            case 2:
                this.enqueue(QUIT_EVENT);
                return true;
            case 4:
            case 5:
                return true;
        }
        return false;
    }

    protected final synchronized boolean release() {
        if (this.disconnect() && this.state != 2) {
            this.connection = null;
            this.outputStream = null;
            this.inputStream = null;
            this.writer = null;
            this.parser = null;
            return true;
        }
        return false;
    }

    protected final void sendMessage(Conversation contact, String address, String text) {
        switch (this.getState()) {
            case 2:
                this.enqueue(new ListEntry(52,
                        new Stanza(null, contact, address, text, 1, null)));
                break;
            default:
                break;
        }
    }

    protected final void acceptSubscription(Conversation contact) {
        switch (this.getState()) {
            case 2:
                this.enqueue(new ListEntry(56, contact));
                break;
            default:
                break;
        }
    }

    protected final void removeFromRoster(Conversation contact) {
        switch (this.getState()) {
            case 2:
                this.enqueue(new ListEntry(54, contact));
                break;
            default:
                break;
        }
    }

    protected final void addToRoster(String jid, String name) {
        switch (this.getState()) {
            case 2:
                if (jid == null || name == null) return;
                Contact result = this.findContact(jid, name, true, false);
                this.enqueue(new ListEntry(53, result));
                break;
            default:
                break;
        }
    }

    protected final synchronized int getState() {
        return this.state;
    }

    public final void setPresence(String from, String type, String show, int priority, String status) {
        Conversation contact = this.findContact(from, null, false, true);
        if (contact == null) {
            contact = this.findContact(from, null, true, true);
            if (contact == null) {
                return;
            }
        }
        int mode = -1;
        if (type != null) {
            if (type.equals("chat")) {
                mode = 0;
            } else if (type.equals("unavailable")) {
                mode = 1;
            } else if (type.equals("away")) {
                mode = 8;
            } else if (type.equals("dnd")) {
                mode = 9;
            } else if (type.equals("xa")) {
                mode = 10;
            }
        }
        if (mode == -1) {
            if (priority == 1) {
                mode = 0;
            } else if (priority < -8) {
                mode = 8;
            } else if (priority == 0) {
                mode = 1;
            } else {
                mode = 10;
            }
        }
        if (mode != -1) {
            contact.mode = mode;
        }
        this.dispatchRosterUpdate(contact);
    }

    public final void updateRoster(String jid, String name, String resource, String subscription) {
        Contact contact = this.findContact(jid, name, true, true);
        if (subscription != null) {
            int subCode = -1;
            if (subscription != null) {
                if (subscription.equals("both")) {
                    subCode = 3;
                } else if (subscription.equals("none")) {
                    subCode = 2;
                } else if (subscription.equals("from")) {
                    subCode = 5;
                } else if (subscription.equals("to")) {
                    subCode = 4;
                } else if (subscription.equals("remove")) {
                    subCode = 7;
                }
            }
            contact.setSubscription(subCode);
        }
        this.dispatchContactAdded(contact);
    }

    public final void removeContact(String jid) {
        Contact contact = this.findContact(jid, null, false, true);
        if (contact == null) {
            return;
        }
        this.dispatchContactRemoved(contact);
    }

    private final Contact findContact(String jid, String name, boolean create, boolean update) {
        Enumeration contacts = null;
        Contact contact = null;
        int slashIndex = -1;
        this.account.getAttribute("jid").toString();
        String node = null;
        String domain = null;
        String resource = null;
        if (jid == null) {
            return null;
        }
        int atIndex = jid.indexOf('@');
        if (atIndex < 1) {
            node = jid;
            domain = this.account.getProfile().getString("domain");
        } else {
            node = jid.substring(0, atIndex);
            slashIndex = jid.indexOf('/', atIndex);
            if (slashIndex != -1) {
                domain = jid.substring(atIndex + 1, slashIndex);
                resource = jid.substring(slashIndex + 1);
            } else {
                domain = jid.substring(atIndex + 1);
            }
        }
        contacts = Conversation.allConversations();
        while (contacts.hasMoreElements()) {
            Object obj = contacts.nextElement();
            if (!(obj instanceof Contact)) {
                continue;
            }
            contact = (Contact) obj;
            if (contact != null) {
                if (contact.account.equals(this.account)) {
                    String nodeValue = (String) contact.getAttribute("node");
                    if (nodeValue != null) {
                        if (nodeValue.equals(node)) {
                            String domainValue = (String) contact.getAttribute("domain");
                            if (domainValue != null) {
                                if (domainValue.equals(domain)) break;
                            }
                        }
                    }
                }
                contact = null;
            }
        }
        if (create && contact == null) {
            contact = new Contact(this.account, name != null ? name : node, node, domain, resource, jid);
        }
        if (update && contact != null) {
            if (jid != null) {
                contact.setAttribute("jid", jid);
            }
            if (resource != null) {
                contact.setAttribute("resource", resource);
            }
        }
        return contact;
    }

    public final void resendPresence(String domain) {
        switch (this.getState()) {
            case 2:
                this.enqueue(new ListEntry(55, null));
                break;
            default:
                break;
        }
    }

    public final void receiveSubscribe(String from) {
        Contact contact = this.findContact(from, null, true, true);
        int subscription = contact.getSubscription();
        if (subscription == 2) {
            contact.setSubscription(5);
        } else if (subscription == 4) {
            contact.setSubscription(3);
        }
        this.dispatchSubscribeRequest(contact);
    }

    public final void receiveError(String from, String text) {
        Contact contact = this.findContact(from, null, true, true);
        this.dispatchError(contact, text);
    }

    public final void receiveUnsubscribe(String from) {
        Contact contact = this.findContact(from, null, true, true);
        int subscription = contact.getSubscription();
        if (subscription == 5) {
            contact.setSubscription(2);
        } else if (subscription == 3) {
            contact.setSubscription(4);
        }
        this.dispatchSubscriptionRevoked(contact);
    }

    public final void receiveSubscriptionAnswer(String from) {
        Contact contact = this.findContact(from, null, false, true);
        this.dispatchSubscriptionAnswer(contact);
    }

    public final void receiveMessage(String from, String to, String body, String type, int id, String thread) {
        Contact contact = this.findContact(from, null, false, true);
        if (contact == null) {
            if ((contact = this.findContact(from, null, true, true)) == null) {
                return;
            }
            this.dispatchContactAdded(contact);
        }
        int msgType = 0;
        if (type != null) {
            if (type.equals("chat")) {
                msgType = 1;
            } else if (type.equals("groupchat")) {
                msgType = 2;
            } else if (type.equals("headline")) {
                msgType = 3;
            }
        }
        Stanza message = new Stanza(contact, null, to, body, msgType, thread);
        if (body != null) {
            this.dispatchMessage(this.account, message);
        }
    }

    private final String presenceToString(int code) {
        switch (code) {
            case 0: return "available";
            case 1: return "unavailable";
            case 8: return "away";
            case 9: return "dnd";
            case 10: return "xa";
        }
        return null;
    }

    static XmppInputStream getParser(XmppClient client) {
        return client.parser;
    }
}
