package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for cardslib's LinearListView (it.gmariotti.cardslib): the vertical list that holds the
 * rows of a card with a list (CardWithList).
 */
public class LinearListView extends LinearLayout {
    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
