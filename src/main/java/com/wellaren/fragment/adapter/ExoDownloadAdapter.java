/*
 * Lists ExoPlayer downloads in cells inflated from the caller's layout. Each cell has a
 * pause/resume button and a remove button that act on the tracker singleton by the download's URI
 * string. Two lists hold the data: all is the full set, and shown is the subset whose file name
 * contains the lowercase query, sorted by start time; filter rebuilds shown from all. While the
 * adapter is attached to a RecyclerView it is registered as a tracker listener, and each change
 * reloads all from the tracker, refilters and redraws every cell; detaching unregisters it.
 */
package com.wellaren.fragment.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.offline.Download;
import com.wellaren.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.exoplayer.DownloadTracker;
import com.wellaren.exoplayer.ExoDownLoadManger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Cells of the ExoPlayer downloads: name, state, progress and address, with buttons to pause or
 * resume and to remove the download. While shown it follows the tracker; setQuery filters by name.
 */
public class ExoDownloadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DownloadTracker.Listener {
    private final ApplicationContext appContext;
    private final int layout;
    /**
     * Replaced, not copied, in the constructor and on each tracker change.
     */
    private List<Download> all;
    private final List<Download> shown = new ArrayList<>();
    /**
     * Kept in lowercase; the empty query matches every name, since contains("") is true.
     */
    private String query = "";

    /** insideHomeTab is not used: the cells look the same in every host. */
    public ExoDownloadAdapter(ApplicationContext appContext, List<Download> downloads, int layout, boolean insideHomeTab) {
        this.appContext = appContext;
        this.layout = layout;
        all = downloads;
        filter();
    }

    /** Shows only the downloads whose name contains the query (any case). */
    public void setQuery(String query) {
        // A null query is taken as empty, which shows all downloads.
        this.query = query == null ? "" : query.toLowerCase(Locale.ROOT);
        filter();
        notifyDataSetChanged();
    }

    /**
     * Callers that already have bound cells must notify after this. The constructor does not,
     * because nothing has been bound yet.
     */
    private void filter() {
        shown.clear();
        for (Download download : all) {
            // Null entries are skipped. Names are compared in lowercase with Locale.ROOT, so the
            // match does not depend on the device language.
            if (download != null && DownloadTracker.getFileName(download).toLowerCase(Locale.ROOT).contains(query))
                shown.add(download);
        }
        // Oldest start first, so downloads started at 2000 and 1000 ms show as 1000, then 2000;
        // only shown is sorted, and all keeps its order.
        Collections.sort(shown, (a, b) -> Long.compare(a.startTimeMs, b.startTimeMs));
    }

    @Override
    public void onDownloadsChanged() {
        // Copies the tracker map's values, so later changes to that map do not touch the list
        // until the next callback.
        all = new ArrayList<>(tracker().getDownloads().values());
        filter();
        notifyDataSetChanged();
    }

    private static DownloadTracker tracker() {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        tracker().addListener(this);
        // Loads the current downloads at once, because changes made before attaching were not
        // heard.
        onDownloadsChanged();
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        tracker().removeListener(this);
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final Download download = shown.get(position);
        View cell = holder.itemView;
        ((TextView) cell.findViewById(R.id.title)).setText(DownloadTracker.getFileName(download));
        ((TextView) cell.findViewById(R.id.subtitle)).setText(download.request.uri.toString());
        ((ProgressBar) cell.findViewById(R.id.progress)).setProgress((int) Math.max(0, download.getPercentDownloaded()));
        ((TextView) cell.findViewById(R.id.status)).setText(state(download));

        // The URI string is the key that the tracker's pause, resume and remove take.
        final String url = download.request.uri.toString();
        // Queued counts as running, so the button offers pause; stopped, failed and every other
        // state offer resume.
        final boolean running = download.state == Download.STATE_DOWNLOADING || download.state == Download.STATE_QUEUED;
        ImageButton pause = cell.findViewById(R.id.download_pause);
        // Completed or removing downloads have nothing to pause or resume, so the button is
        // hidden.
        pause.setVisibility(download.state == Download.STATE_COMPLETED || download.state == Download.STATE_REMOVING ? View.GONE : View.VISIBLE);
        pause.setImageResource(running ? R.drawable.ic_pause_24dp : R.drawable.ic_play_24dp);
        pause.setContentDescription(appContext.getString(running ? R.string.menu_pause_download : R.string.menu_resume_download));
        // running and url are captured at bind time. The click acts on the state shown, and the
        // cell is rebound when the tracker reports the change.
        pause.setOnClickListener(v -> {
            if (running)
                tracker().pause(url);
            else
                tracker().resume(url);
        });
        cell.findViewById(R.id.download_remove).setOnClickListener(v -> tracker().remove(url));
    }

    private String state(Download download) {
        // The downloading label takes the whole percent, with negative values shown as 0.
        switch (download.state) {
            case Download.STATE_DOWNLOADING:
                return appContext.getString(R.string.download_downloading, (int) Math.max(0, download.getPercentDownloaded()));
            case Download.STATE_STOPPED:
                return appContext.getString(R.string.download_paused);
            case Download.STATE_COMPLETED:
                return appContext.getString(R.string.download_completed);
            case Download.STATE_FAILED:
                return appContext.getString(R.string.download_failed);
            case Download.STATE_REMOVING:
                return appContext.getString(R.string.download_removing);
            default:
                // Queued, restarting and any other state fall back to the queued label.
                return appContext.getString(R.string.download_queued);
        }
    }
}
