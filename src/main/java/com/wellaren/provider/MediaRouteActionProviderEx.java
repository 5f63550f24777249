/*
 * Makes every MediaRouteButton from this provider show an app-tinted remote indicator. Both
 * getMediaRouteButton and onCreateMediaRouteButton pass their result through styleRemoteIndicator.
 * That method reads the external-route drawable from the MediaRouter theme's button style, tints
 * it with an app color, matches it to the button's drawable state and installs it.
 */
package com.wellaren.provider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.mediarouter.R;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteButton;

public class MediaRouteActionProviderEx extends MediaRouteActionProvider {

    public MediaRouteActionProviderEx(Context context) {
        super(context);
    }

    /** Tints the remote indicator drawable of the given button with the app color. */
    public final void styleRemoteIndicator(MediaRouteButton view) {
        // A null button is skipped, so nullable results from the getter can be passed straight in.
        if (view == null) {
            return;
        }
        final int defStyleAttr = androidx.mediarouter.R.attr.mediaRouteButtonStyle;
        // A null attribute set means the drawable comes only from the default style attribute
        // resolved under the MediaRouter theme wrapper.
        final TypedArray styledAttributes = new ContextThemeWrapper(getContext(),  androidx.mediarouter.R.style.Theme_MediaRouter).obtainStyledAttributes(null, R.styleable.MediaRouteButton, defStyleAttr, 0);
        Drawable remoteIndicator = styledAttributes.getDrawable(R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
        // The TypedArray is recycled right after the drawable is read. The drawable itself is used
        // after that.
        styledAttributes.recycle();
        DrawableCompat.setTint(remoteIndicator, getContext().getResources().getColor(com.wellaren.R.color.media_route_icon_tint));
        // The button's current drawable state is copied so the new indicator starts out looking
        // the same as the button's state.
        remoteIndicator.setState(view.getDrawableState());
        view.setRemoteIndicatorDrawable(remoteIndicator);
    }

    @Nullable
    @Override
    public MediaRouteButton getMediaRouteButton() {
        MediaRouteButton ret = super.getMediaRouteButton();
        styleRemoteIndicator(ret);
        return ret;
    }

    @Override
    public MediaRouteButton onCreateMediaRouteButton() {
        MediaRouteButton ret = super.onCreateMediaRouteButton();
        styleRemoteIndicator(ret);
        return ret;
    }
}
