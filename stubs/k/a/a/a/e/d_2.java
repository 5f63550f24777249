package k.a.a.a.e;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for cardslib's CardHeader, under the name the app's code uses (k.a.a.a.e.d_2). The header
 * is inflated from its inner layout and filled by m(parent, view), which subclasses override; h(...)
 * sets the title, kept in f.
 */
public class d_2 {
    private final Context context;
    private final int innerLayout;
    protected String f;

    public d_2(Context context, int innerLayout) {
        this.context = context;
        this.innerLayout = innerLayout;
    }

    public void h(String title) {
        f = title;
    }

    /** Fills the views of the inflated inner layout. */
    public void m(ViewGroup parent, View view) {
    }

    public View createView(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(innerLayout, parent, false);
        m(parent, view);
        return view;
    }
}
