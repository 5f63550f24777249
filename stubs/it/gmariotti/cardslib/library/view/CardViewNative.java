package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

import it.gmariotti.cardslib.library.internal.Card;

/**
 * Stand-in for cardslib's CardViewNative (it.gmariotti.cardslib), which no registry serves for
 * androidx: a CardView that shows the views its card builds. replaceCard(card) replaces the
 * card shown.
 */
public class CardViewNative extends CardView {
    private Card card;

    public CardViewNative(Context context) {
        super(context);
    }

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        if (card != null) {
            addView(card.createView(this));
        }
    }

    /** Shows another card in place of the current one. */
    public void replaceCard(Card card) {
        setCard(card);
    }
}
