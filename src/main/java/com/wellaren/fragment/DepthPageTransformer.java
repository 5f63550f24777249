package com.wellaren.fragment;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager page animation: a page leaving to the left slides out as usual, a page coming from the right
 * rises from behind it, fading in and growing from 75% to full size.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        // Pages wholly off screen are hidden.
        if (position <= -1 || position > 1) {
            page.setAlpha(0f);
        } else if (position <= 0) {
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            page.setAlpha(1 - position);
            // Holds the page in place against the pager's own slide.
            page.setTranslationX(page.getWidth() * -position);
            // Grows from 0.75 to full size as the page comes in. At position 0.5 the scale is 0.75
            // + 0.25 * 0.5 = 0.875.
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
