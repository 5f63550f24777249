/*
 * Shows ExploreChannelGroupFragment items in the shared tile grid, which turns the special types
 * into header, group and search rows and every other item into a tile. Each tile gets its subtitle
 * (hidden when empty), first image and a check mark from selected. The colours come from the theme
 * read at construction, and the fragment is not kept.
 */
package com.wellaren.fragment.adapter;

import android.view.View;

import com.wellaren.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.ExploreChannelGroupFragment;

import java.util.List;

/** The feeds to pick for a group: one tile each, marked while selected. */
public class ExploreChannelGroupAdapter extends TileAdapter<ExploreChannelGroupFragment.ExploreItem> {
    public ExploreChannelGroupAdapter(ApplicationContext appContext, ExploreChannelGroupFragment fragment,
                                      List<ExploreChannelGroupFragment.ExploreItem> items, int itemLayout) {
        super(items, itemLayout, appContext.themeManager.isDarkTheme());
    }

    @Override
    String typeOf(ExploreChannelGroupFragment.ExploreItem item) {
        return item.type;
    }

    @Override
    String titleOf(ExploreChannelGroupFragment.ExploreItem item) {
        return item.title;
    }

    @Override
    void bindTile(View tile, ExploreChannelGroupFragment.ExploreItem item) {
        setText(tile.findViewById(R.id.subtitle), item.subtitle);
        setImage(tile, item.images);
        setChecked(tile, item.selected);
    }
}
