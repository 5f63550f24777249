/*
 * Lets the user pick one image from a list the caller passes and returns it as the result.
 * onCreate reads the image list and the preselected list, using empty lists when they are absent,
 * builds a three-column grid in code and scrolls it to the given position. ImageAdapter loads each
 * cell through Fresco, from the web for http strings and from a file otherwise, and dims the cells
 * that are not preselected. A tap calls select, which sets RESULT_OK with a one-item list and
 * finishes.
 */
package com.wellaren.mediapicker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.wellaren.R;

import java.io.File;
import java.util.ArrayList;

import app.ui.click.ItemClickHelper;

/**
 * Image picker over the list the caller gives ("user_defined_image_list"): a grid of thumbnails,
 * scrolled to "user_defined_image_position", with the images of "default_list" marked. Tapping an
 * image returns it as the one entry of "select_result".
 */
public class MultiImageSelectorActivity extends AppCompatActivity {
    public static final String EXTRA_RESULT = "select_result";

    private ArrayList<String> images;
    private ArrayList<String> preselected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        images = intent.getStringArrayListExtra("user_defined_image_list");
        // Absent extras become empty lists, so the adapter and the contains check never see null.
        if (images == null) {
            images = new ArrayList<>();
        }
        preselected = intent.getStringArrayListExtra("default_list");
        if (preselected == null) {
            preselected = new ArrayList<>();
        }

        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        grid.setAdapter(new ImageAdapter());
        // Without the extra, the grid starts at position 0, the top.
        grid.scrollToPosition(intent.getIntExtra("user_defined_image_position", 0));
        ItemClickHelper.from(grid).setItemClickListener((rv, position, v) -> select(images.get(position)));
        setContentView(grid);
    }

    private void select(String image) {
        ArrayList<String> result = new ArrayList<>();
        result.add(image);
        // The result is a list under EXTRA_RESULT even though it holds a single image.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, result));
        finish();
    }

    private class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_grid, parent, false);
            // An anonymous subclass because ViewHolder is abstract; the cell needs no fields of
            // its own.
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            String image = images.get(position);
            // Strings starting with http, https included, are parsed as URLs; anything else is
            // taken as a file path, so /sdcard/a.jpg becomes a file URI.
            Uri uri = image.startsWith("http") ? Uri.parse(image) : Uri.fromFile(new File(image));
            SimpleDraweeView view = holder.itemView.findViewById(R.id.image);
            // Passing the old controller lets Fresco reuse it when the cell is bound again; the
            // 256x256 resize keeps the decoded thumbnails small.
            view.setController(Fresco.newDraweeControllerBuilder()
                    .setOldController(view.getController())
                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri)
                            .setResizeOptions(new ResizeOptions(256, 256)).build())
                    .build());
            // the caller's current image stands out from the others
            holder.itemView.setAlpha(preselected.contains(image) ? 1f : 0.6f);
        }

        @Override
        public int getItemCount() {
            return images.size();
        }
    }
}
