package g.a.a;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

/**
 * Stand-in for the material-dialogs dialog (MaterialDialog), which the app's code names g.a.a.f;
 * the served builds of that library need the old support library. Built on androidx's AlertDialog.
 * Members are named as the code calls them: on the dialog h() = the custom view, findViewById,
 * show, dismiss; on the builder d_2: q(title), d(custom layout, wrap in a scroll view),
 * l(positive text), j(negative text), o(show listener), b(button callback e), p(theme p_2),
 * c(auto dismiss), g(items from a string array resource), h(items), i(item callback h_2),
 * a() = build, n() = build and show. A click on an item or button closes the dialog, except the
 * positive button after c(false): then the callback closes it.
 */
public class f {
    private final AlertDialog dialog;
    private final View customView;

    f(final d_2 builder) {
        AlertDialog.Builder b = builder.theme == p_2.DARK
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
                        ListView list = f.this.dialog.getListView();
                        View itemView = list.getChildAt(which - list.getFirstVisiblePosition());
                        builder.listCallback.a(f.this, itemView, which, builder.items[which]);
                    }
                }
            });
        }
        if (builder.positiveText != 0) {
            b.setPositiveButton(builder.positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (builder.callback != null) {
                        builder.callback.onPositive(f.this);
                    }
                }
            });
        }
        if (builder.negativeText != 0) {
            b.setNegativeButton(builder.negativeText, null);
        }
        dialog = b.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                if (!builder.autoDismiss && builder.positiveText != 0) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder.callback != null) {
                                builder.callback.onPositive(f.this);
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
    public View h() {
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
    public static class d_2 {
        final Context context;
        int title;
        int customLayout;
        boolean wrapInScrollView;
        int positiveText;
        int negativeText;
        DialogInterface.OnShowListener showListener;
        e callback;
        p_2 theme;
        CharSequence[] items;
        h_2 listCallback;
        boolean autoDismiss = true;

        public d_2(Context context) {
            this.context = context;
        }

        /** Title from a string resource. */
        public d_2 q(int titleRes) {
            title = titleRes;
            return this;
        }

        /** Content from a layout resource, optionally inside a scroll view. */
        public d_2 d(int layoutRes, boolean wrapInScrollView) {
            customLayout = layoutRes;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        /** Positive button text; a click calls the button callback's onPositive. */
        public d_2 l(int textRes) {
            positiveText = textRes;
            return this;
        }

        /** Negative button text; a click just closes the dialog. */
        public d_2 j(int textRes) {
            negativeText = textRes;
            return this;
        }

        public d_2 o(DialogInterface.OnShowListener listener) {
            showListener = listener;
            return this;
        }

        public d_2 b(e callback) {
            this.callback = callback;
            return this;
        }

        /** false: the positive button no longer closes the dialog by itself. */
        public d_2 c(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public d_2 p(p_2 theme) {
            this.theme = theme;
            return this;
        }

        /** List items from a string array resource. */
        public d_2 g(int arrayRes) {
            items = context.getResources().getTextArray(arrayRes);
            return this;
        }

        public d_2 h(CharSequence... items) {
            this.items = items;
            return this;
        }

        /** Called with the item picked from the list. */
        public d_2 i(h_2 callback) {
            listCallback = callback;
            return this;
        }

        /** Builds the dialog without showing it. */
        public f a() {
            return new f(this);
        }

        /** Builds and shows the dialog. */
        public f n() {
            f dialog = a();
            dialog.show();
            return dialog;
        }
    }

    /** Button callback: onPositive runs when the positive button is clicked. */
    public static abstract class e {
        public void onPositive(f dialog) {
        }
    }

    /** List callback: a(dialog, item view, position, item text) runs when an item is picked. */
    public interface h_2 {
        void a(f dialog, View itemView, int position, CharSequence text);
    }
}
