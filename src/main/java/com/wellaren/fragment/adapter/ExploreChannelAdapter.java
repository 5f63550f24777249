/*
 * Fills the shared tile grid with ExploreChannelFragment list items, taking each item's type and
 * title for the row kind and label. It adds a search row that hands the trimmed query to the
 * fragment's search method. Each tile also gets its subtitle, title direction, first image and
 * added mark. compact hides every subtitle.
 */
package com.wellaren.fragment.adapter;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.wellaren.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.ExploreChannelFragment;

import java.util.List;

/** The explore grid: the search box, group titles and a tile per channel or search result. */
public class ExploreChannelAdapter extends TileAdapter<ExploreChannelFragment.ListItem> {
    private final ExploreChannelFragment fragment;
    private final boolean compact;

    public ExploreChannelAdapter(ApplicationContext appContext, ExploreChannelFragment fragment, List<ExploreChannelFragment.ListItem> items,
                                 int itemLayout, boolean compact, boolean dark) {
        super(items, itemLayout, dark);
        this.fragment = fragment;
        this.compact = compact;
    }

    @Override
    String typeOf(ExploreChannelFragment.ListItem item) {
        return item.type;
    }

    @Override
    String titleOf(ExploreChannelFragment.ListItem item) {
        return item.title;
    }

    /** The search box searches when its keyboard action is pressed. */
    @Override
    void onSearchRowCreated(View row) {
        TextView keyName = row.findViewById(R.id.key_name);
        keyName.setTextColor(dark ? Color.WHITE : Color.BLACK);
        keyName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware or keyboard Enter arrives as a key event. Only its down press counts,
                // so one press searches once and not again on the up event.
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
                // Other actions return false, so the editor handles them as usual.
                if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter)
                    return false;
                fragment.search(v.getText().toString().trim());
                return true;
            }
        });
    }

    /** Subscribers (or the status label) under the title, hidden in compact mode; a mark when added. */
    @Override
    void bindTile(View tile, ExploreChannelFragment.ListItem item) {
        // Null hides the subtitle through setText; otherwise subtitle is used, with the status
        // label standing in when subtitle is null.
        setText(tile.findViewById(R.id.subtitle), compact ? null : item.subtitle != null ? item.subtitle : item.statusLabel);
        // Right-to-left titles are forced to RTL, and others inherit the parent's direction.
        tile.findViewById(R.id.title).setTextDirection(item.isRtl ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_INHERIT);
        setImage(tile, item.images);
        setChecked(tile, item.isAdded);
    }
}
