package app.core.model.forum;

/** Which topics a topic list shows. */
public enum DisplayMode { Timeline, Subscribed, Participated, Unread, StartedBy, RepliedBy }
