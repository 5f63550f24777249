package app.core.data.forum;

/** A private-message folder; the id "INBOX" (in any case) is the inbox. */
public class MessageBox {
    public String id;
    /**
     * The shown name; id, not title, identifies the folder.
     */
    public String title;
}
