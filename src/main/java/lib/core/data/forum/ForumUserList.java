package lib.core.data.forum;

import java.util.List;

/**
 * Wraps a list of members in a single field.
 */
public class ForumUserList {
    public List<ForumUser> users;
}
