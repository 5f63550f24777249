package me.relex.photodraweeview;

import android.view.View;

/**
 * Stand-in for PhotoDraweeView's tap callback (me.relex.photodraweeview.OnViewTapListener); see
 * PhotoDraweeView.
 */
public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
