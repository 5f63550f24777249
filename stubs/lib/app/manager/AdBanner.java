package lib.app.manager;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Stand-in for the ad SDK's banner: it shows no ads and leaves the container as it is.
 */
public class AdBanner {
    public AdBanner(String tag, Context context, int type) {
    }

    public void show(ViewGroup container) {
    }

    public void refresh(ViewGroup container) {
    }

    public void destroy() {
    }
}
