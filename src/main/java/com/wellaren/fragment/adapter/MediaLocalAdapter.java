package com.wellaren.fragment.adapter;

import android.net.Uri;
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

/** What the local media adapters share: the items, shown in the row layout given. */
public abstract class MediaLocalAdapter extends RecyclerView.Adapter<MediaLocalAdapter.ViewHolder> {
    /**
     * Kept as given, not copied. It may be null, which counts as no rows.
     */
    private final List<MediaStoreItem> items;
    private final int layoutResId;

    MediaLocalAdapter(List<MediaStoreItem> items, int layoutResId) {
        this.items = items;
        this.layoutResId = layoutResId;
    }

    /**
     * No range or null check here, unlike getItemCount.
     */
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

    /** Shows a small thumbnail of the file at the path. */
    static void showThumbnail(SimpleDraweeView image, String path) {
        // Passing the old controller lets a recycled view swap images in place. The decode is
        // resized toward 256 by 256 pixels.
        image.setController(Fresco.newDraweeControllerBuilder()
                .setOldController(image.getController())
                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(new File(path)))
                        .setResizeOptions(new ResizeOptions(256, 256)).build())
                .build());
    }

    /** The views a row may have; those its layout lacks are null. */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView image;
        final TextView title;
        final TextView subtitle;
        final TextView duration;

        /**
         * findViewById gives null for ids the layout lacks; subclasses use this to tell grid cells
         * from rows.
         */
        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            duration = view.findViewById(R.id.duration);
        }
    }
}
