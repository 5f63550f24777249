package k.a.a.a.e;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Stand-in for cardslib's Card, under the name the app's code uses (k.a.a.a.e.a). A card builds the
 * views a CardViewNative shows; q() is its context.
 */
public class a {
    private final Context context;

    public a(Context context) {
        this.context = context;
    }

    public Context q() {
        return context;
    }

    /** The card's content: a vertical layout that subclasses fill. */
    public View createView(ViewGroup parent) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        return content;
    }
}
