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

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.wellaren.R;
import com.wellaren.entity.mediastore.MediaStoreItem;

import java.io.File;
import java.util.List;

/**
 * The files of a folder: a thumbnail cell (video frame or picture, with the video's length) in the
 * grid layout, or a row with title and length in the audio layout.
 */
public class MediaLocalFileAdapter extends RecyclerView.Adapter<MediaLocalFileAdapter.ViewHolder> {
    private final List<MediaStoreItem> items;
    private final int layoutResId;

    public MediaLocalFileAdapter(Context context, List<MediaStoreItem> items, int layoutResId) {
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
        if (holder.title != null) {
            holder.title.setText(item.title);
        }
        holder.duration.setText(DateUtils.formatElapsedTime(item.duration / 1000));
        if (holder.title == null) {
            // grid cell: only videos show their length
            holder.duration.setVisibility(item.duration > 0 ? View.VISIBLE : View.GONE);
        }
        if ("Local.Audio".equals(item.moduleType)) {
            holder.image.setController(null);
        } else {
            holder.image.setController(Fresco.newDraweeControllerBuilder()
                    .setOldController(holder.image.getController())
                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(new File(item.path)))
                            .setResizeOptions(new ResizeOptions(256, 256)).build())
                    .build());
        }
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
