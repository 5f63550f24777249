/*
 * Binds the FeedItem rows of a playlist from a private copy of the given list. Null entries become
 * plain views of halfSpacing height, and every other entry becomes a row from the item layout. On
 * each bind a row reads the app-wide playing item id and play state to mark the playing row, and
 * the theme to pick title and detail colours. It also reads the item's enclosure duration and
 * position, download state, and star and read flags. The list changes through setItems, addItems,
 * refreshItem and removeItem, each sending the narrowest matching notify call.
 */
package com.wellaren.fragment.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.offline.Download;
import com.wellaren.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Feed;
import com.wellaren.data.FeedItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the player's playlist: title, channel and date, duration, download state, how far it was
 * played, and marks for the item that plays and for starred items. Null entries are empty spacer rows.
 */
public class ExoMediaPlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SPACER = 1;

    private final ApplicationContext appContext;
    private final List<FeedItem> items;
    private final int itemLayout;
    private final int halfSpacing;
    private final boolean showPubDate;

    /** header, feedsById (the items come with their feed) and the two flags are not used; showPubDate is false for the history, which is ordered by play date. */
    public ExoMediaPlaylistAdapter(ApplicationContext appContext, List<FeedItem> items, Object header, Hashtable<Long, Feed> feedsById,
                                   int itemLayout, int halfSpacing, boolean flag1, boolean flag2, boolean showPubDate) {
        this.appContext = appContext;
        // A copy, so addItems and removeItem never change the caller's list; null gives an empty
        // list.
        this.items = items == null ? new ArrayList<FeedItem>() : new ArrayList<>(items);
        this.itemLayout = itemLayout;
        this.halfSpacing = halfSpacing;
        this.showPubDate = showPubDate;
    }

    public FeedItem getItem(int position) {
        // A position out of range gives null, the same as a spacer entry.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public void addItems(List<FeedItem> more) {
        int start = items.size();
        items.addAll(more);
        // more must not be null; with 10 items and 5 more, rows 10 to 14 are inserted.
        notifyItemRangeInserted(start, more.size());
    }

    public void setItems(List<FeedItem> newItems) {
        items.clear();
        if (newItems != null)
            items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void refreshItem(FeedItem item) {
        // indexOf matches by equals and finds only the first match; an item not in the list is
        // ignored.
        int position = items.indexOf(item);
        if (position >= 0)
            notifyItemChanged(position);
    }

    public void removeItem(FeedItem item) {
        // Only the first match is removed, and a missing item does nothing.
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries are spacers, so both getItem and binding must allow for null.
        return items.get(position) == null ? TYPE_SPACER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = viewType == TYPE_SPACER ? new View(parent.getContext())
                : LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        if (viewType == TYPE_SPACER)
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, halfSpacing));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        // Spacer rows have nothing to bind.
        if (item == null)
            return;
        View row = holder.itemView;
        // Writes the playing flag back onto the item on each bind, so it follows the app's current
        // item. Every other row is reset to not playing, while its playState keeps its last value.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.playingFeedItemId);
        if (item.isPlaying)
            item.playState = appContext.playState;
        // Colours follow the theme at bind time, so a theme change shows only once rows are
        // rebound.
        int titleColor = row.getResources().getColor(appContext.themeManager.isDarkTheme() ? R.color.text_dark_title : R.color.text_light_title);
        int detailColor = row.getResources().getColor(appContext.themeManager.isDarkTheme() ? R.color.text_dark_detail : R.color.text_light_detail);

        TextView title = row.findViewById(R.id.title);
        title.setText(item.getTitle());
        // Read items get the dimmer detail colour.
        title.setTextColor(item.getIsRead() ? detailColor : titleColor);

        Feed feed = item.getFeed();
        StringBuilder subtitle = new StringBuilder(feed != null && feed.getTitle() != null ? feed.getTitle() : "");
        // The separator is added only when a channel name precedes the date; with no channel, the
        // medium date stands alone.
        if (showPubDate && item.getPubDate() != null)
            subtitle.append(subtitle.length() > 0 ? " · " : "").append(DateFormat.getDateInstance(DateFormat.MEDIUM).format(item.getPubDate()));
        TextView subtitleView = row.findViewById(R.id.subtitle);
        subtitleView.setText(subtitle);
        subtitleView.setTextColor(detailColor);

        // Progress is position*100/duration, capped at 100. For example, 90 000 of 3 600 000 ms
        // gives 2; without a positive duration and a position it is 0.
        Long duration = item.getEnclosureDuration();
        Long played = item.getEnclosureCurrentPosition();
        TextView durationView = row.findViewById(R.id.duration);
        durationView.setText(duration != null && duration > 0 ? time(duration) : "");
        durationView.setTextColor(detailColor);
        ((ProgressBar) row.findViewById(R.id.progress)).setProgress(duration != null && duration > 0 && played != null
                ? (int) Math.min(100, played * 100 / duration) : 0);

        TextView status = row.findViewById(R.id.status);
        status.setText(downloadState(row, item));
        status.setTextColor(detailColor);

        ImageView playing = row.findViewById(R.id.playing);
        playing.setVisibility(item.isPlaying ? View.VISIBLE : View.GONE);
        // playState 1 shows the play icon, and any other value shows the pause icon.
        playing.setImageResource(item.playState == 1 ? R.drawable.ic_play_24dp : R.drawable.ic_pause_24dp);
        row.findViewById(R.id.star).setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);
    }

    private static String downloadState(View row, FeedItem item) {
        // Uses the download state and percent stored on the item, not the tracker; restarting is
        // shown as queued.
        switch (item.DownloadState) {
            case Download.STATE_QUEUED:
            case Download.STATE_RESTARTING:
                return row.getContext().getString(R.string.download_queued);
            case Download.STATE_DOWNLOADING:
                return row.getContext().getString(R.string.download_downloading, (int) Math.max(0, item.PercentDownloaded));
            case Download.STATE_STOPPED:
                return row.getContext().getString(R.string.download_paused);
            case Download.STATE_COMPLETED:
                return row.getContext().getString(R.string.download_completed);
            case Download.STATE_FAILED:
                return row.getContext().getString(R.string.download_failed);
            case Download.STATE_REMOVING:
                return row.getContext().getString(R.string.download_removing);
            default:
                // Any other state leaves the label empty.
                return "";
        }
    }

    private static String time(long millis) {
        // Counts whole seconds, rounded down, and shows hours only from one hour on. For example,
        // 3 725 000 ms gives 1:02:05 and 125 000 ms gives 2:05.
        long seconds = millis / 1000;
        return seconds >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
