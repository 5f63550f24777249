package com.wellaren.fragment.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.wellaren.entity.mediastore.MediaStoreItem;

import java.util.List;

/**
 * The files of a folder: a thumbnail cell (video frame or picture, with the video's length) in the
 * grid layout, or a row with title and length in the audio layout.
 */
public class MediaLocalFileAdapter extends MediaLocalAdapter {
    public MediaLocalFileAdapter(Context context, List<MediaStoreItem> items, int layoutResId) {
        super(items, layoutResId);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MediaStoreItem item = getItem(position);
        // Only the row layout has a title view.
        if (holder.title != null) {
            holder.title.setText(item.title);
        }
        // Milliseconds become seconds here, so 65000 shows 1:05.
        holder.duration.setText(DateUtils.formatElapsedTime(item.duration / 1000));
        if (holder.title == null) {
            // grid cell: only videos show their length
            holder.duration.setVisibility(item.duration > 0 ? View.VISIBLE : View.GONE);
        }
        // Audio gets no thumbnail. Clearing the controller drops a recycled row's image.
        if ("Local.Audio".equals(item.moduleType)) {
            holder.image.setController(null);
        } else {
            showThumbnail(holder.image, item.path);
        }
    }
}
