/*
 * Binds a folder's audio MediaStoreItems into the base adapter's rows, filling the title, duration
 * and album art views of the given layout.
 */
package com.wellaren.fragment.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import com.wellaren.entity.mediastore.MediaStoreItem;

import java.util.List;

/** The songs of a folder: album art, title and duration in one row each. */
public class MediaLocalAudioAdapter extends MediaLocalAdapter {
    public MediaLocalAudioAdapter(Context context, List<MediaStoreItem> items, int layoutResId) {
        super(items, layoutResId);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MediaStoreItem item = getItem(position);
        holder.title.setText(item.title);
        // duration is in milliseconds and is cut to whole seconds, so 185 500 ms gives 185 s,
        // shown as 03:05.
        holder.duration.setText(DateUtils.formatElapsedTime(item.duration / 1000));
        // An item with no album art clears the image.
        holder.image.setImageURI(item.albumArtUri == null ? null : Uri.parse(item.albumArtUri));
    }
}
