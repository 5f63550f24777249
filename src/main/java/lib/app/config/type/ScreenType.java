package lib.app.config.type;

/** The kind of screen shown, as told to the ad manager. */
public enum ScreenType { FeedArticleView, ImageViewer }
