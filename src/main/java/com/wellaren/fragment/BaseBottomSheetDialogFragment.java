/*
 * Base for bottom-sheet dialog fragments that open fully expanded, in a fixed theme, at a width
 * capped by the menu container dimension. onCreateDialog marks the window not focusable and copies
 * the activity's system UI visibility before the dialog is shown. Its show listener then clears
 * that flag, expands the sheet and applies the width. dimBehind must be set before the dialog is
 * created, because onCreateDialog reads it only then. Cancelling the dialog forwards to the
 * listener given in setOnDismissListener.
 */
package com.wellaren.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.wellaren.context.ApplicationContext;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.wellaren.R;

public class BaseBottomSheetDialogFragment extends BottomSheetDialogFragment {
    /**
     * Set in onCreate from the application context; onCreateDialog reads its theme manager, so
     * that lookup depends on onCreate having run first.
     */
    public ApplicationContext appContext;
    public boolean dimBehind = true;

    /**
     * Needs an attached fragment, because it reads the activity's window. The not-focusable flag
     * set here is removed again by clearWindowFlags once the dialog is shown.
     */
    public final void applyWindowFlags(Dialog dialog){
        // keep the dialog window non-focusable
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // copy the activity's system UI visibility to the dialog
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                getActivity().getWindow().getDecorView().getSystemUiVisibility());
    }

    /**
     * Passes the changed attributes to the WindowManager so the cleared flag takes effect on a
     * window that is already added. The layout update reads the window of the fragment's own
     * getDialog().
     */
    public final void clearWindowFlags(Dialog dialog) {
        // Clear the not focusable flag from the window
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Update the WindowManager with the new attributes
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.updateViewLayout(getDialog().getWindow().getDecorView(), getDialog().getWindow().getAttributes());
    }

    /**
     * Invoked only from onCancel, so it runs when the dialog is cancelled, for example by back or
     * an outside touch, and not on a plain dismiss().
     */
    public DialogInterface.OnDismissListener onDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (this.onDismissListener != null) {
            this.onDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogTheme;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appContext = (ApplicationContext) getContext().getApplicationContext();
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Clearing FLAG_DIM_BEHIND leaves the content behind the sheet undimmed. dimBehind
        // defaults to true, so dimming stays on unless a subclass turns it off first.
        if (!this.dimBehind) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        applyWindowFlags(dialog);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.heightPixels;
        int height = displaymetrics.widthPixels;
        int smallestWidth = Math.min(width, height);
        int maxMenuWidth = getContext().getResources().getDimensionPixelSize(R.dimen.menu_bottom_sheet_container_width);
        // Same width rule as the menu dialog. For example, a 720 px shorter side with a 960 px cap
        // keeps 720, while a 600 px cap gives 600.
        final int menuWidth = smallestWidth > maxMenuWidth ? maxMenuWidth : smallestWidth;
        Window window = dialog.getWindow();
        // setNavigationBarColor only takes effect while the window draws the system bar
        // backgrounds, so that flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if(appContext.themeManager.isDarkTheme()) {
            window.setNavigationBarColor(getResources().getColor(R.color.menu_nav_bar));
        } else {
            window.setNavigationBarColor(getResources().getColor(R.color.bottom_sheet_nav_bar_light));
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Removing flag NOT_FOCUSABLE
                restoreWindowFlags(BaseBottomSheetDialogFragment.this, dialog);
                // The sheet is the material library's design_bottom_sheet frame inside the dialog;
                // it is looked up here, once the dialog is showing.
                FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                // With the collapsed state skipped, dragging down from expanded hides the sheet
                // rather than stopping at the peek height.
                behavior.setSkipCollapsed(true);
                // default expanded
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // The width computed in onCreateDialog is applied here, after showing. A value
                // that is not positive means fill parent.
                dialog.getWindow().setLayout(menuWidth > 0 ? menuWidth : ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                getDialog().setCanceledOnTouchOutside(true);
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Static entry used by the show listener; it only calls clearWindowFlags on the given
     * fragment.
     */
    public static void restoreWindowFlags(BaseBottomSheetDialogFragment fragment, Dialog dialog){
        fragment.clearWindowFlags(dialog);
    }
}
