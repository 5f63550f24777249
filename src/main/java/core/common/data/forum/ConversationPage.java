package core.common.data.forum;

import java.util.List;

/**
 * Wraps one page of conversations in a single list field.
 */
public class ConversationPage {
    public List<Conversation> conversations;
}
