package app.core.content.model;

/** Where a module's image is shown. */
public enum ImageLocation { Small, Launcher }
