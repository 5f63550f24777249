/*
 * Sizes the bottom-sheet dialog window once it is created. The width is the screen's shorter side,
 * capped at the menu_bottom_sheet_container_width dimension, and the height fills the screen.
 */
package com.wellaren.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.wellaren.R;

public class MenuBottomSheetDialog extends BottomSheetDialog {
    public MenuBottomSheetDialog(@NonNull Context context, @StyleRes int theme) {
        super(context, theme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.heightPixels;
        int height = displaymetrics.widthPixels;
        // Only the shorter side counts, so the result is the same in either orientation. For
        // example, a 1080×2340 px screen gives min(2340, 1080) = 1080, which a 600 px cap then
        // reduces to 600.
        int smallestWidth = Math.min(width, height);
        int maxMenuWidth = getContext().getResources().getDimensionPixelSize(R.dimen.menu_bottom_sheet_container_width);
        int menuWidth = smallestWidth > maxMenuWidth ? maxMenuWidth : smallestWidth;
        // A width that is not positive, for example from a zero cap, falls back to filling the
        // parent.
        getWindow().setLayout(menuWidth > 0 ? menuWidth : ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    }
}
