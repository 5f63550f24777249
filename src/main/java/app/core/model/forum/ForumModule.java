package app.core.model.forum;

import java.util.Map;

import lib.core.data.forum.ForumUser;

/**
 * The state of one Forum module in the client: its settings, what its server offers and the
 * signed-in member. ForumApi keeps one per module and updates it in place.
 */
public class ForumModule {
    /** The module's settings (its JsonData: "Url", "Key"); null until ForumApi.loadModule. */
    public Map<String, Object> config;
    /** What the server offers to the current user ("Timeline", "CanModerate"...); null until loaded. */
    public Map<String, Object> features;
    /** The signed-in member; null when signed out. */
    public ForumUser user;

    public boolean isSignedIn() {
        return user != null;
    }

    /**
     * The same test as isSignedIn: an account counts only while a member is signed in.
     */
    public boolean hasAccount() {
        return user != null;
    }

    public boolean canModerate() {
        // A server's CanModerate counts only while someone is signed in.
        return isSignedIn() && feature("CanModerate");
    }

    public boolean isAutoSubscribeEnabled() {
        return feature("AutoSubscribe");
    }

    public boolean isSubscriptionDisabled() {
        // Inverted: with no feature map or no true "Subscription", subscriptions are off.
        return !feature("Subscription");
    }

    public boolean supportsTimeline() {
        return feature("Timeline");
    }

    public boolean supportsParticipated() {
        return feature("Participated");
    }

    public boolean supportsUnread() {
        return feature("Unread");
    }

    private boolean feature(String name) {
        // Only a Boolean true counts; a string "true", a number or a missing key is false.
        return features != null && Boolean.TRUE.equals(features.get(name));
    }
}
