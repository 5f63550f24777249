/*
 * Shows whatever view contentView holds as a bottom sheet styled with AppThemePopup; onCreateView
 * returns that field as is, so the caller sets it before the dialog is shown.
 */
package com.wellaren.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wellaren.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class MenuBottomSheetDialogFragment extends BottomSheetDialogFragment {
    public View contentView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate so that it is in place before the dialog is built.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.AppThemePopup);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return contentView;
    }
}
