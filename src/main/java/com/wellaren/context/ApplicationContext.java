package com.wellaren.context;

import android.app.Application;

/**
 * The application: creates every app-wide service that the screens reach through its fields.
 */
public class ApplicationContext extends Application {
    public ThemeManager themeManager;

    @Override
    public void onCreate() {
        super.onCreate();
        themeManager = new ThemeManager(this);
    }
}
