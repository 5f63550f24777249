package com.wellaren.fragment.adapter;

import android.graphics.Color;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.DraggableModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.kyleduo.switchbutton.SwitchButton;
import com.wellaren.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.ExploreChannelTabFragment;

import java.util.List;

/**
 * The channel list of the explore "Tab" page: a row per module with its image, title and home-tab
 * switch; a hidden (not added) module's row is faded. Rows are dragged by their handle.
 */
public class ExploreChannelTabAdapter extends BaseQuickAdapter<ExploreChannelTabFragment.ChannelItem, BaseViewHolder> implements DraggableModule {
    private final boolean dark;

    public ExploreChannelTabAdapter(ApplicationContext appContext, List<ExploreChannelTabFragment.ChannelItem> data, int itemLayoutRes) {
        super(itemLayoutRes, data);
        // The theme is read once, so a theme change needs a new adapter.
        dark = appContext.themeManager.isDarkTheme();
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, ExploreChannelTabFragment.ChannelItem item) {
        TextView title = holder.getView(R.id.title);
        title.setText(item.title);
        title.setTextColor(dark ? Color.WHITE : Color.BLACK);
        SimpleDraweeView image = holder.getView(R.id.image);
        // Sets the first image or none, so a recycled row drops its previous image.
        image.setImageURI(item.images == null || item.images.isEmpty() ? null : item.images.get(0));
        SwitchButton tabSwitch = holder.getView(R.id.explore_channel_switch);
        // Sets the switch without firing its change event, so binding a recycled row does not
        // count as a user toggle.
        tabSwitch.setCheckedImmediatelyNoEvent(item.isTab);
        // A module that is not added shows at half opacity.
        holder.itemView.setAlpha(item.isAdded ? 1f : 0.5f);
    }
}
