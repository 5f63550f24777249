/*
 * Lets a list differ match old and new ChannelItem rows. moduleId decides identity, with two null
 * ids counting as equal, and a row is rebound only when its title, image list, tab flag, added
 * flag or isLast differ. images is compared with List equals, so a new list with the same URLs in
 * the same order counts as unchanged.
 */
package com.wellaren.fragment.adapter;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import com.wellaren.fragment.ExploreChannelTabFragment;

import java.util.Objects;

/** Rows are the same channel when their module ids match, and unchanged when everything they show matches. */
public class ExploreChannelTabItemDiffCallback extends DiffUtil.ItemCallback<ExploreChannelTabFragment.ChannelItem> {
    @Override
    public boolean areItemsTheSame(@NonNull ExploreChannelTabFragment.ChannelItem oldItem, @NonNull ExploreChannelTabFragment.ChannelItem newItem) {
        return Objects.equals(oldItem.moduleId, newItem.moduleId);
    }

    @Override
    public boolean areContentsTheSame(@NonNull ExploreChannelTabFragment.ChannelItem oldItem, @NonNull ExploreChannelTabFragment.ChannelItem newItem) {
        return Objects.equals(oldItem.title, newItem.title) && Objects.equals(oldItem.images, newItem.images)
                && oldItem.isTab == newItem.isTab && oldItem.isAdded == newItem.isAdded && oldItem.isLast == newItem.isLast;
    }
}
