package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

/**
 * Stand-in for cardslib's CardWithList. init() sets the card up from the subclass: initCardHeader()
 * gives the header, initChildren() the list objects, initCard() does the rest. Each object gets a
 * row inflated from the layout getChildLayoutId() and filled by setupChildView(position, object,
 * row, parent); a click on a row calls the object's listener.
 */
public abstract class CardWithList extends Card {
    private CardHeader header;
    private List<ListObject> objects;

    public CardWithList(Context context) {
        super(context);
    }

    public abstract CardHeader initCardHeader();

    public abstract List<ListObject> initChildren();

    public abstract int getChildLayoutId();

    public abstract void initCard();

    public abstract View setupChildView(int position, ListObject object, View view, ViewGroup parent);

    public void init() {
        header = initCardHeader();
        objects = initChildren();
        initCard();
    }

    @Override
    public View createView(ViewGroup parent) {
        ViewGroup content = (ViewGroup) super.createView(parent);
        if (header != null) {
            content.addView(header.createView(content));
        }
        final LinearListView list = new LinearListView(getContext());
        if (objects != null) {
            for (int i = 0; i < objects.size(); i++) {
                final int position = i;
                final ListObject object = objects.get(i);
                View row = setupChildView(position, object, LayoutInflater.from(getContext()).inflate(getChildLayoutId(), list, false), list);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OnItemClickListener listener = object.getOnItemClickListener();
                        if (listener != null) {
                            listener.onItemClick(list, view, position, object);
                        }
                    }
                });
                list.addView(row);
            }
        }
        content.addView(list);
        return content;
    }

    /** One object of the list. */
    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    /** A list object of a card; setOnItemClickListener(listener) sets what a click on its row does. */
    public static class DefaultListObject implements ListObject {
        public final Card parentCard;
        private OnItemClickListener listener;

        public DefaultListObject(Card parentCard) {
            this.parentCard = parentCard;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return listener;
        }
    }

    /** onItemClick(list, row, position, object) runs when a row is clicked. */
    public interface OnItemClickListener {
        void onItemClick(LinearListView view, View clickedView, int position, ListObject object);
    }
}
