/*
 * Plain data holder for one private message, with its sender, status, text, date and the names of
 * its recipients.
 */
package core.app.data.forum;

import java.util.Date;
import java.util.List;

/** A private message in a message box. */
public class ForumMessage {
    public String id;
    public String title;
    public String senderName;
    public String status;
    public String avatarUrl;
    public String content;
    public Date date;
    public List<Recipient> recipients;

    public static class Recipient {
        public String name;
    }
}
