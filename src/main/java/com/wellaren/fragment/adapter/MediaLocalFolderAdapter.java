package com.wellaren.fragment.adapter;

import android.content.Context;

import androidx.annotation.NonNull;

import com.wellaren.entity.mediastore.MediaStoreItem;

import java.util.List;

/**
 * The media folders of a local module: the newest file as thumbnail, the folder name and its file
 * count, as a grid tile or a list row (the layout given). The list may still be null before the first
 * load.
 */
public class MediaLocalFolderAdapter extends MediaLocalAdapter {
    public MediaLocalFolderAdapter(Context context, List<MediaStoreItem> items, int layoutResId) {
        super(items, layoutResId);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MediaStoreItem item = getItem(position);
        holder.title.setText(item.bucketName);
        // The folder's file count, shown as plain digits.
        holder.subtitle.setText(String.valueOf(item.count));
        // audio files have no picture of their own
        if ("Local.Audio".equals(item.moduleType) || item.path == null) {
            // Clearing the controller keeps a recycled row from showing another folder's picture.
            holder.image.setController(null);
        } else {
            showThumbnail(holder.image, item.path);
        }
    }
}
