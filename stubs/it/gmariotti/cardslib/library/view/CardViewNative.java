package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

/**
 * Stand-in for cardslib's CardViewNative (it.gmariotti.cardslib), which no registry serves for
 * androidx: a CardView that shows the views its card (k.a.a.a.e.a) builds. m(card) replaces the
 * card shown.
 */
public class CardViewNative extends CardView {
    private k.a.a.a.e.a card;

    public CardViewNative(Context context) {
        super(context);
    }

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public k.a.a.a.e.a getCard() {
        return card;
    }

    public void setCard(k.a.a.a.e.a card) {
        this.card = card;
        removeAllViews();
        if (card != null) {
            addView(card.createView(this));
        }
    }

    /** Shows another card in place of the current one. */
    public void m(k.a.a.a.e.a card) {
        setCard(card);
    }
}
