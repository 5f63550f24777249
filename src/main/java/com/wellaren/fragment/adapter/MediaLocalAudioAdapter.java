package com.wellaren.fragment.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.wellaren.R;
import com.wellaren.entity.mediastore.MediaStoreItem;

import java.util.List;

/** The songs of a folder: album art, title and duration in one row each. */
public class MediaLocalAudioAdapter extends RecyclerView.Adapter<MediaLocalAudioAdapter.ViewHolder> {
    private final List<MediaStoreItem> items;
    private final int layoutResId;

    public MediaLocalAudioAdapter(Context context, List<MediaStoreItem> items, int layoutResId) {
        this.items = items;
        this.layoutResId = layoutResId;
    }

    public MediaStoreItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // the list's context has the activity theme that the row layouts refer to
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MediaStoreItem item = getItem(position);
        holder.title.setText(item.title);
        holder.duration.setText(DateUtils.formatElapsedTime(item.duration / 1000));
        holder.image.setImageURI(item.albumArtUri == null ? null : Uri.parse(item.albumArtUri));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView image;
        final TextView title;
        final TextView duration;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
            duration = view.findViewById(R.id.duration);
        }
    }
}
