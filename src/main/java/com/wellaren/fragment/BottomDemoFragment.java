/*
 * Bottom sheet fragment from the flipboard bottomsheet commons library whose content is just the
 * bottom_demo_sheet_layout view.
 */
package com.wellaren.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.flipboard.bottomsheet.commons.BottomSheetFragment;
import com.wellaren.R;

public class BottomDemoFragment extends BottomSheetFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the hosting container adds the returned view itself.
        return inflater.inflate(R.layout.bottom_demo_sheet_layout, container, false);
    }
}
