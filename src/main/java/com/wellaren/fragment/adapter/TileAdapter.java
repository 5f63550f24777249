/*
 * Base of the explore grids. A subclass names each item's type and title and binds the tile; this
 * class picks the row kind from the type string, inflates the matching layout and binds the shared
 * title. The view type is worked out again from the item on each create and bind, so an item's
 * type must not change without a notify. The list is held by reference, not copied, and setItems
 * swaps it and redraws everything. Subclasses fill tiles with the helpers setText, setImage and
 * setChecked.
 */
package com.wellaren.fragment.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.wellaren.R;

import java.util.List;

/**
 * The grids of the explore screens: full-width rows for the item types "_HEADER" (spacer), "_GROUP"
 * (title) and "_SEARCH" (search box), and a tile from the item layout for every other item.
 */
abstract class TileAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type numbers that getItemViewType returns and onCreateViewHolder turns into layouts.
     */
    private static final int HEADER = 0, GROUP = 1, SEARCH = 2, TILE = 3;

    private final int itemLayout;
    /**
     * Read by subclasses and helpers to pick white or black text and the card colour.
     */
    final boolean dark;
    /**
     * Shared with the caller, so edits to the caller's list show only after a notify; a null list
     * counts as empty.
     */
    private List<T> items;

    TileAdapter(List<T> items, int itemLayout, boolean dark) {
        this.items = items;
        this.itemLayout = itemLayout;
        this.dark = dark;
    }

    /**
     * Decides the row kind: "_HEADER", "_GROUP" and "_SEARCH" are special, and any other value is
     * a tile.
     */
    abstract String typeOf(T item);

    /** The title of a tile or of a group row. */
    abstract String titleOf(T item);

    /** Binds a tile made from the item layout (ids image, title, subtitle, check). */
    abstract void bindTile(View tile, T item);

    public T getItem(int position) {
        // Throws for a position out of range instead of returning null.
        return items.get(position);
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /** Redraws the item. */
    public void updateItem(T item) {
        // Matches by equals and redraws only the first match; an item not in the list is ignored.
        int position = items.indexOf(item);
        if (position >= 0)
            notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        String type = typeOf(items.get(position));
        // Type strings are matched with equals, so a null type falls through to TILE.
        return "_HEADER".equals(type) ? HEADER : "_GROUP".equals(type) ? GROUP : "_SEARCH".equals(type) ? SEARCH : TILE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The three special rows use fixed layouts; only tiles use the layout passed to the
        // constructor.
        int layout = viewType == HEADER ? R.layout.explore_row_header : viewType == GROUP ? R.layout.explore_row_group
                : viewType == SEARCH ? R.layout.explore_row_search : itemLayout;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // Only a CardView root gets the themed background; other layouts keep their own.
        if (view instanceof CardView)
            ((CardView) view).setCardBackgroundColor(dark ? 0xFF303030 : Color.WHITE);
        // The search row is set up once, at creation, because its listener does not depend on the
        // item.
        if (viewType == SEARCH)
            onSearchRowCreated(view);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    /**
     * Hook for subclasses that have a search row; it does nothing by default.
     */
    void onSearchRowCreated(View row) {
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        T item = items.get(position);
        // Header and search rows get no binding here.
        int viewType = getItemViewType(position);
        if (viewType == GROUP) {
            setText(holder.itemView.findViewById(R.id.title), titleOf(item));
        } else if (viewType == TILE) {
            // The shared title is set before bindTile, so a subclass may still change it.
            setText(holder.itemView.findViewById(R.id.title), titleOf(item));
            bindTile(holder.itemView, item);
        }
    }

    void setText(View view, String text) {
        // The view must be a TextView. Empty or null text hides it, so the row closes up around
        // it.
        TextView textView = (TextView) view;
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        textView.setTextColor(dark ? Color.WHITE : Color.BLACK);
    }

    /** The first image of the list, or none. */
    static void setImage(View tile, List<String> images) {
        SimpleDraweeView image = tile.findViewById(R.id.image);
        // Setting null clears any image left over from a recycled tile.
        image.setImageURI(images == null || images.isEmpty() ? null : images.get(0));
    }

    static void setChecked(View tile, boolean checked) {
        // Every tile layout needs a view with the id check.
        tile.findViewById(R.id.check).setVisibility(checked ? View.VISIBLE : View.GONE);
    }
}
