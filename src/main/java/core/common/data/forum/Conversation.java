package core.common.data.forum;

import java.util.Date;
import java.util.HashMap;

/**
 * A conversation between members. extras is keyed by participant user name; each value is a
 * HashMap with "icon_url" (String) and "username" (the display name as bytes).
 */
public class Conversation {
    public String conversationId;
    public String username;
    public String message;
    public String title;
    public Date date;
    /**
     * Values are stored as Object and must be cast; the "username" entry is a byte array, not a
     * String.
     */
    public HashMap<String, Object> extras;
    public int replyCount;
    public boolean locked;
}
