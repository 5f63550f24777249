package com.flipboard.bottomsheet.commons;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Stand-in for Flipboard's bottomsheet-commons BottomSheetFragment, which no registry serves. A
 * fragment whose view (from onCreateView) is shown in a bottom sheet dialog when it is shown with
 * show(FragmentManager, String); it is built on the material library's bottom sheet dialog.
 */
public class BottomSheetFragment extends BottomSheetDialogFragment {
}
