package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

/**
 * Stand-in for the material-dialogs dialog (MaterialDialog); the served builds of that library
 * need the old support library. Built on androidx's AlertDialog, with the part of the library's
 * API the app uses. A click on an item or button closes the dialog, except the positive button
 * after autoDismiss(false): then the callback closes it.
 */
public class MaterialDialog {
    private final AlertDialog dialog;
    private final View customView;

    MaterialDialog(final Builder builder) {
        AlertDialog.Builder b = builder.theme == Theme.DARK
                ? new AlertDialog.Builder(builder.context, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert)
                : new AlertDialog.Builder(builder.context);
        if (builder.title != 0) {
            b.setTitle(builder.title);
        }
        if (builder.customLayout != 0) {
            customView = LayoutInflater.from(b.getContext()).inflate(builder.customLayout, null);
            if (builder.wrapInScrollView) {
                ScrollView scrollView = new ScrollView(b.getContext());
                scrollView.addView(customView);
                b.setView(scrollView);
            } else {
                b.setView(customView);
            }
        } else {
            customView = null;
        }
        if (builder.items != null) {
            b.setItems(builder.items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (builder.listCallback != null) {
                        ListView list = MaterialDialog.this.dialog.getListView();
                        View itemView = list.getChildAt(which - list.getFirstVisiblePosition());
                        builder.listCallback.onSelection(MaterialDialog.this, itemView, which, builder.items[which]);
                    }
                }
            });
        }
        if (builder.positiveText != 0) {
            b.setPositiveButton(builder.positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (builder.callback != null) {
                        builder.callback.onPositive(MaterialDialog.this);
                    }
                }
            });
        }
        if (builder.negativeText != 0) {
            // In the library a negative click calls the button callback's onNegative; this stub
            // has no onNegative, so the button only closes the dialog.
            b.setNegativeButton(builder.negativeText, null);
        }
        dialog = b.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // In the library autoDismiss(false) also stops list item and negative button
                // clicks from closing the dialog; here it applies only to the positive button.
                if (!builder.autoDismiss && builder.positiveText != 0) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder.callback != null) {
                                builder.callback.onPositive(MaterialDialog.this);
                            }
                        }
                    });
                }
                if (builder.showListener != null) {
                    builder.showListener.onShow(d);
                }
            }
        });
    }

    /** The view inflated from the builder's custom layout (null without one). */
    public View getCustomView() {
        return customView;
    }

    public View findViewById(int id) {
        return dialog.findViewById(id);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /** The builder. */
    public static class Builder {
        final Context context;
        int title;
        int customLayout;
        boolean wrapInScrollView;
        int positiveText;
        int negativeText;
        DialogInterface.OnShowListener showListener;
        ButtonCallback callback;
        Theme theme;
        CharSequence[] items;
        ListCallback listCallback;
        boolean autoDismiss = true;

        public Builder(Context context) {
            this.context = context;
        }

        /** Title from a string resource. */
        public Builder title(int titleRes) {
            title = titleRes;
            return this;
        }

        /** Content from a layout resource, optionally inside a scroll view. */
        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            customLayout = layoutRes;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        /** Positive button text; a click calls the button callback's onPositive. */
        public Builder positiveText(int textRes) {
            positiveText = textRes;
            return this;
        }

        /** Negative button text; a click just closes the dialog. */
        public Builder negativeText(int textRes) {
            negativeText = textRes;
            return this;
        }

        public Builder showListener(DialogInterface.OnShowListener listener) {
            showListener = listener;
            return this;
        }

        public Builder callback(ButtonCallback callback) {
            this.callback = callback;
            return this;
        }

        /** false: the positive button no longer closes the dialog by itself. */
        public Builder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public Builder theme(Theme theme) {
            this.theme = theme;
            return this;
        }

        /** List items from a string array resource. */
        public Builder items(int arrayRes) {
            items = context.getResources().getTextArray(arrayRes);
            return this;
        }

        public Builder items(CharSequence... items) {
            this.items = items;
            return this;
        }

        /** Called with the item picked from the list. */
        public Builder itemsCallback(ListCallback callback) {
            listCallback = callback;
            return this;
        }

        /** Builds the dialog without showing it. */
        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        /** Builds and shows the dialog. */
        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }

    /** Button callback: onPositive runs when the positive button is clicked. */
    public static abstract class ButtonCallback {
        /**
         * The library's ButtonCallback also has onNegative, onNeutral and onAny; this stub offers
         * only onPositive.
         */
        public void onPositive(MaterialDialog dialog) {
        }
    }

    /** List callback: onSelection(dialog, item view, position, item text) runs when an item is picked. */
    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text);
    }
}
