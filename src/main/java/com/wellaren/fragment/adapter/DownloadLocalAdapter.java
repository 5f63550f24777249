/*
 * Shows a list of File objects as rows inflated from the caller's layout. Each row gives the file
 * name, a short size and the last-modified date in the device's date format. The adapter keeps its
 * own copy of the list, so later changes to the caller's list appear only through setFiles. A tap
 * on a row's overflow button goes, with the current adapter position and the tapped view, to the
 * single listener, and getFile turns that position back into the File.
 */
package com.wellaren.fragment.adapter;

import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.wellaren.R;
import com.wellaren.context.ApplicationContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the files in the download folder: name, size and date, and a button for the file's menu.
 */
public class DownloadLocalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemViewClickListener {
        void onItemViewClick(int position, View view);
    }

    private final ApplicationContext appContext;
    /**
     * Own copy, filled in the constructor and in setFiles, so the caller's list is never shared.
     */
    private final List<File> files = new ArrayList<>();
    private final int layout;
    private OnItemViewClickListener listener;

    public DownloadLocalAdapter(ApplicationContext appContext, List<File> files, int layout) {
        this.appContext = appContext;
        this.layout = layout;
        this.files.addAll(files);
    }

    public File getFile(int position) {
        // Returns null for a position out of range, such as the -1 that getAdapterPosition gives
        // for a row that is being removed.
        return position >= 0 && position < files.size() ? files.get(position) : null;
    }

    public void setFiles(List<File> newFiles) {
        files.clear();
        files.addAll(newFiles);
        notifyDataSetChanged();
    }

    public void removeFile(File file) {
        // List.remove matches by equals and takes out only the first entry for the same path.
        files.remove(file);
    }

    public void setOnItemViewClickListener(OnItemViewClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows need no holder fields because views are looked up by id on each bind.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        File file = files.get(position);
        View row = holder.itemView;
        ((TextView) row.findViewById(R.id.title)).setText(file.getName());
        ((TextView) row.findViewById(R.id.subtitle)).setText(Formatter.formatShortFileSize(appContext, file.length())
                + " · " + DateFormat.getDateFormat(appContext).format(file.lastModified()));
        // The position is read when the button is tapped, not captured at bind, so it stays right
        // after rows move.
        row.findViewById(R.id.overflow).setOnClickListener(v -> {
            // With no listener set, taps do nothing.
            if (listener != null)
                listener.onItemViewClick(holder.getAdapterPosition(), v);
        });
    }
}
