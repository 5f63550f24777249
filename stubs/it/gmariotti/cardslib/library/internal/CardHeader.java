package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for cardslib's CardHeader. The header is inflated from its inner layout and filled by
 * setupInnerViewElements(parent, view), which subclasses override; setTitle(...) sets the title,
 * kept in mTitle.
 */
public class CardHeader {
    private final Context context;
    private final int innerLayout;
    protected String mTitle;

    public CardHeader(Context context, int innerLayout) {
        this.context = context;
        this.innerLayout = innerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /** Fills the views of the inflated inner layout. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }

    public View createView(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(innerLayout, parent, false);
        setupInnerViewElements(parent, view);
        return view;
    }
}
