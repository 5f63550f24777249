package app.core.content.model;

/**
 * Which picture of a module is wanted.
 */
public enum ImageLocation {
    /**
     * Declaration order sets ordinal(): Small is 0, Launcher is 1.
     */
    Small, Launcher
}
