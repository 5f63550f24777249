/*
 * Adds item click and long-click callbacks to a RecyclerView. As each child view attaches to the
 * window, it gets the shared click listeners, and each click is turned back into the item's
 * adapter position before the registered callback runs. The helper stores itself as a tag on the
 * RecyclerView, so from() returns the same instance instead of building a second one with its own
 * attach listener. Listeners are installed only when a child attaches while the matching callback
 * is set, so a callback set later reaches existing children only after they detach and attach
 * again.
 */
package app.ui.click;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.wellaren.R;

public class ItemClickHelper {
    public final RecyclerView recyclerView;
    public OnItemClickListener itemClickListener;
    public OnItemLongClickListener itemLongClickListener;
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // Only direct children get this listener, so getChildViewHolder resolves the view.
                // The adapter position can be NO_POSITION while adapter updates are pending.
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(v);
                itemClickListener.onItemClick(recyclerView, viewHolder.getAdapterPosition(), v);
            }
        }
    };

    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null) {
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(v);
                return itemLongClickListener.onItemLongClick(recyclerView, viewHolder.getAdapterPosition(), v);
            }
            // Returning false leaves the long press unconsumed, so normal handling continues.
            return false;
        }
    };

    /**
     * Children are wired one by one as they attach, which covers views that get recycled and
     * rebound.
     */
    public RecyclerView.OnChildAttachStateChangeListener attachStateListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            if (itemClickListener != null) {
                view.setOnClickListener(clickListener);
            }
            if (itemLongClickListener != null) {
                view.setOnLongClickListener(longClickListener);
            }
        }

        // Nothing is removed on detach. A reattached view has its listeners set again, which
        // overwrites the old ones.
        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };


    public interface OnItemClickListener {

        void onItemClick(RecyclerView parent, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView parent, int position, View v);

    }

    public ItemClickHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // This tag is what from() looks up. It is set before the attach listener is registered.
        recyclerView.setTag(R.id.item_click_support, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachStateListener);
    }

    /** Returns the helper attached to the view, creating one if none exists yet. */
    public static ItemClickHelper from(RecyclerView recyclerView) {
        ItemClickHelper helper = (ItemClickHelper) recyclerView.getTag(R.id.item_click_support);
        if (helper == null) {
            helper = new ItemClickHelper(recyclerView);
        }
        return helper;
    }

    /**
     * Each setter returns this, so calls can be chained after from().
     */
    public ItemClickHelper setItemClickListener(ItemClickHelper.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        return this;
    }

    public ItemClickHelper setItemLongClickListener(ItemClickHelper.OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
        return this;
    }
}
