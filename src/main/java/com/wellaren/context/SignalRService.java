package com.wellaren.context;

/**
 * Stand-in for the SignalR push service: it records whether it is enabled and connects nowhere.
 */
public class SignalRService {
    /**
     * The service stays enabled until setEnabled(false) is called.
     */
    public boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
