package k.a.a.a.f;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.prototypes.LinearListView;

import java.util.List;

/**
 * Stand-in for cardslib's CardWithList, under the names the app's code uses (k.a.a.a.f.a; its list
 * object d_2, the default list object b and the row click listener e_2). L() sets the card up from
 * the subclass: N() gives the header, O() the list objects, M() does the rest. Each object gets a
 * row inflated from the layout E() and filled by V(position, object, row, parent); a click on a row
 * calls the object's listener.
 */
public abstract class a extends k.a.a.a.e.a {
    private k.a.a.a.e.d_2 header;
    private List<d_2> objects;

    public a(Context context) {
        super(context);
    }

    public abstract k.a.a.a.e.d_2 N();

    public abstract List<d_2> O();

    public abstract int E();

    public abstract void M();

    public abstract View V(int position, d_2 object, View view, ViewGroup parent);

    public void L() {
        header = N();
        objects = O();
        M();
    }

    @Override
    public View createView(ViewGroup parent) {
        ViewGroup content = (ViewGroup) super.createView(parent);
        if (header != null) {
            content.addView(header.createView(content));
        }
        final LinearListView list = new LinearListView(q());
        if (objects != null) {
            for (int i = 0; i < objects.size(); i++) {
                final int position = i;
                final d_2 object = objects.get(i);
                View row = V(position, object, LayoutInflater.from(q()).inflate(E(), list, false), list);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        e_2 listener = object.getOnItemClickListener();
                        if (listener != null) {
                            listener.a(list, view, position, object);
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
    public interface d_2 {
        e_2 getOnItemClickListener();
    }

    /** A list object of a card; b(listener) sets what a click on its row does. */
    public static class b implements d_2 {
        public final k.a.a.a.e.a parentCard;
        private e_2 listener;

        public b(k.a.a.a.e.a parentCard) {
            this.parentCard = parentCard;
        }

        public void b(e_2 listener) {
            this.listener = listener;
        }

        @Override
        public e_2 getOnItemClickListener() {
            return listener;
        }
    }

    /** a(list, row, position, object) runs when a row is clicked. */
    public interface e_2 {
        void a(LinearListView view, View clickedView, int position, d_2 object);
    }
}
