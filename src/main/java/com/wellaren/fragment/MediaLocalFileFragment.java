/*
 * Lists the files of one MediaStore bucket for a local video, audio or image module, and opens or
 * plays the one that is tapped. onCreate reads the bucket item, and onActivityCreated reads the
 * module id, styles and wires the list, then starts LoadFileTask. The task loads the Module
 * record, uses its type to choose which MediaStore table to query, and reads the bucket's rows.
 * Its onPostExecute builds the grid through setupGrid, switches between list and empty view and
 * sets the toolbar title. module is assigned only inside the task, so setupGrid, onItemClick and
 * updateTitle depend on it having run first.
 */
package com.wellaren.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import com.wellaren.R;
import com.wellaren.activity.ImageViewerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;
import com.wellaren.entity.mediastore.MediaStoreItem;
import com.wellaren.fragment.adapter.MediaLocalFileAdapter;
import com.wellaren.view.GridEqualSpacingDecoration;
import com.wellaren.view.observablescrollview.ObservableRecyclerView;
import com.wellaren.view.observablescrollview.ObservableScrollViewCallbacks;
import com.wellaren.view.observablescrollview.ScrollState;

import app.ui.click.ItemClickHelper;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;
import app.core.helper.BackgroundTask;
import app.core.helper.ModuleNames;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ObservableScrollViewCallbacks so the list reports its scroll gestures here;
 * onActivityCreated registers the fragment with the list.
 */
public class MediaLocalFileFragment extends Fragment implements ObservableScrollViewCallbacks {
	public MainActivity mainActivity;
	public ObservableRecyclerView recyclerView;
	public MediaLocalFileAdapter adapter;
	/**
	 * Read from the ModuleId argument in onActivityCreated and turned into module on the
	 * background thread.
	 */
	public long moduleId;
	/**
	 * Null until LoadFileTask.doInBackground loads it; its type picks the MediaStore table, the
	 * row layout, the column count and the click action.
	 */
	public Module module;
	/**
	 * The bucket being shown; its bucketId filters every query and its bucketName ends the toolbar
	 * title.
	 */
	public MediaStoreItem mediaItem;
	public GridLayoutManager layoutManager;

	// View
	public TextView emptyView;

	// Context
	public ApplicationContext context;

	// -------------------------------------------------------------------------------------------------------------------------------------------
	// Main
	// -------------------------------------------------------------------------------------------------------------------------------------------

	public MediaLocalFileFragment() {
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Init Context
		context = (ApplicationContext) getActivity().getApplicationContext();
		// Init main activity
		mainActivity = (MainActivity) getActivity();
		// Runs before any item can be tapped, so the player is ready when onItemClick calls play.
		context.mediaManager.initialize();

		// The bucket item must be in the arguments: the queries in LoadFileTask read its bucketId
		// and the title reads its bucketName.
		mediaItem = getArguments().getParcelable("MediaStoreItem");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Any failure here is logged and LoadFileTask is then never started, so the list stays
		// empty.
		try {
			// Get Argument
			moduleId = getArguments().getLong("ModuleId");

			View v = getView();

			// SetLayout
			if (context.themeManager.isDarkTheme()) {
				v.findViewById(R.id.main_fragment_layout).setBackgroundColor(getResources().getColor(R.color.window_background_dark));
			} else {
				v.findViewById(R.id.main_fragment_layout).setBackgroundColor(getResources().getColor(R.color.window_background));
			}

			mainActivity.prepareContent();

			// RecyclerView
			recyclerView = v.findViewById(R.id.list);
			// The list's own size does not depend on its contents, so RecyclerView can skip a
			// relayout when items change.
			recyclerView.setHasFixedSize(true);
			// Lets onUpOrCancelMotionEvent receive this list's gestures.
			recyclerView.setScrollViewCallbacks(this);
			recyclerView.setVerticalFadingEdgeEnabled(false);

			// Empty View
			emptyView = v.findViewById(R.id.empty);
			if (context.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.secondary_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.secondary_text));
			}

			// Load
			new LoadFileTask().execute();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Checked on every resume, not only the first: whenever context.initialized is false, the
		// activity's initialize runs.
		if (!context.initialized) {
			mainActivity.initialize();
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated without a parent; onActivityCreated finds main_fragment_layout, list and empty
		// inside it.
		return inflater.inflate(R.layout.fragment_list, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	// Grid
	// -------------------------------------------------------------------------------------------------------------------------------------------
	public final void setupGrid(final List<MediaStoreItem> items) {
		// Local.Audio rows use listitem_audio; Local.Video, Local.Image and any other type use
		// listitem_grid.
		if (module.getType().equals("Local.Audio")) {
			adapter = new MediaLocalFileAdapter(context, items, R.layout.listitem_audio);
		} else {
			adapter = new MediaLocalFileAdapter(context, items, R.layout.listitem_grid);
		}

		// Audio gets a single column and every other type three; since the loader gives every item
		// type 1, each item takes one of the three spans.
		final int columnCount = (module.getType().equals("Local.Audio")) ? 1 : 3;
		layoutManager = new GridLayoutManager(context, columnCount);
		recyclerView.setLayoutManager(layoutManager);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// With no list, each cell counts as one span.
				if (items == null) return 1;
				// View type 0 is a section header spanning the whole row
				if (items.get(position).viewType == 0) {
					return columnCount;
				} else {
					return 1;
				}
			}
		});
		// With an extra header top is 50, giving a margin of 106 dp and a bottom of 98 dp; without
		// it the values are 56 dp and 48 dp. All values, including the 4 dp spacing, are converted
		// to pixels.
		int top = (mainActivity.hasExtraHeader()) ? 50 : 0;
		int margin = DensityUtils.dpToPx(context, 56 + top);
		int bottom = DensityUtils.dpToPx(context, 48 + top);
		recyclerView.addItemDecoration(new GridEqualSpacingDecoration(DensityUtils.dpToPx(context, 4.0F), margin, bottom));

		// Handle Item click
		ItemClickHelper.from(recyclerView).setItemClickListener((rv, position, v) -> onItemClick(position));

		// Handle item long click
		ItemClickHelper.from(recyclerView).setItemLongClickListener((rv, position, v) -> {
			onItemLongClick(position);
			return true;
		});
	}

	/**
	 * items is filled in doInBackground and then handed to setupGrid in onPostExecute.
	 */
	public class LoadFileTask extends BackgroundTask<Void, Void, Void> {
		public List<MediaStoreItem> items = new ArrayList<MediaStoreItem>();
		public Cursor cursor;

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			// Hide empty view
			emptyView.setVisibility(View.GONE);
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// Init Module
				module = context.databaseManager.getModule(moduleId);

				// Get local file list
				if (module.getType().equals("Local.Video")) {
					// Video rows of this bucket, newest first; the bucket id is bound to the ?
					// placeholder rather than written into the SQL.
					Uri uri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					String[] projection = { android.provider.MediaStore.Video.Media.BUCKET_DISPLAY_NAME, android.provider.MediaStore.Video.Media.BUCKET_ID, android.provider.MediaStore.Video.Media.DATA, android.provider.MediaStore.Video.Media.TITLE, android.provider.MediaStore.Video.Media.DURATION };
					String selection = android.provider.MediaStore.Video.Media.BUCKET_ID + " = ?";
					String[] selectionArgs = { String.valueOf(mediaItem.bucketId) };
					cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, android.provider.MediaStore.Video.Media.DATE_ADDED + " DESC");
				} else if (module.getType().equals("Local.Audio")) {
					// No album id is projected here, so albumArtUri is left unset on audio items.
					Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					String[] projection = { android.provider.MediaStore.Audio.Media.BUCKET_DISPLAY_NAME, android.provider.MediaStore.Audio.Media.BUCKET_ID, android.provider.MediaStore.Audio.Media.DATA, android.provider.MediaStore.Audio.Media.TITLE, android.provider.MediaStore.Audio.Media.DURATION };
					String selection = android.provider.MediaStore.Audio.Media.BUCKET_ID + " = ?";
					String[] selectionArgs = { String.valueOf(mediaItem.bucketId) };
					cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, android.provider.MediaStore.Audio.Media.DATE_ADDED + " DESC");
				} else if (module.getType().equals("Local.Image")) {
					// Images are read with the same five column positions as video and audio, so
					// the shared loop below needs no type check.
					Uri uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					String[] projection = { android.provider.MediaStore.Images.Media.BUCKET_DISPLAY_NAME, android.provider.MediaStore.Images.Media.BUCKET_ID, android.provider.MediaStore.Images.Media.DATA, android.provider.MediaStore.Images.Media.TITLE, android.provider.MediaStore.Images.Media.DURATION };
					String selection = android.provider.MediaStore.Images.Media.BUCKET_ID + " = ?";
					String[] selectionArgs = { String.valueOf(mediaItem.bucketId) };
					cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, android.provider.MediaStore.Images.Media.DATE_ADDED + " DESC");
				}
				// If the type matches none of the three branches, or the query returns null,
				// cursor is null here; the exception is logged, items stays empty and the empty
				// view shows. Reads go by projection position: 1 bucket id, 2 path, 3 title, 4
				// duration.
				while (cursor.moveToNext()) {
					MediaStoreItem item = new MediaStoreItem();
					item.bucketId = cursor.getString(1);
					item.title = cursor.getString(3);
					item.path = cursor.getString(2);
					item.duration = cursor.getInt(4);
					// Type 1 keeps each item to one span in setupGrid; only type 0 spans the full
					// row.
					item.viewType = 1;
					item.moduleType = module.getType();
					items.add(item);
				}

			} catch (Exception e) {
				ErrorLogger.log(e);
			} finally {
				// The cursor is closed on every path, also when reading a row threw.
				if (cursor != null)
					cursor.close();
			}

			// The result reaches onPostExecute through items, not through this return value.
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				// The query may finish after the fragment has left its activity; then nothing is
				// touched.
				if (!isAdded()) {
					return;
				}

				// Setup Adapter
				if (adapter == null || recyclerView.getAdapter() == null) {
					// On the first load both are null, so the grid is built here.
					setupGrid(items);
				}

				// An empty bucket hides the list and never attaches the adapter, so
				// recyclerView.getAdapter() stays null.
				if (adapter.getItemCount() == 0) {
					// Hide recycler view
					recyclerView.setVisibility(View.GONE);
				} else {
					// Show recycle view
					if (recyclerView.getAdapter() == null) {
						recyclerView.setAdapter(adapter);
					}
					recyclerView.setVisibility(View.VISIBLE);
				}

				// Show empty view only when there are no items
				emptyView.setVisibility((adapter.getItemCount() > 0) ? View.GONE : View.VISIBLE);

				// Update title
				updateTitle();

			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	// Event
	// -------------------------------------------------------------------------------------------------------------------------------------------

	public final void onItemClick(int position) {
		// Images open in the viewer together with all their siblings; video and audio items go to
		// mediaManager.play.
		if (module.getType().equals("Local.Image")) {
			ArrayList<String> lstImageLinks = new ArrayList<String>();
			// Every path is sent in list order and SELECTED_POSITION marks the tapped one; tapping
			// the third of five images sends five paths and position 2.
			for (int i = 0; i < adapter.getItemCount(); i++) {
				lstImageLinks.add(adapter.getItem(i).path);
			}
			Intent intent = new Intent(context, ImageViewerActivity.class);
			intent.putExtra("SHARE_TITLE", "");
			intent.putExtra("SHARE_URL", "");
			intent.putExtra("SHOW_GALLERY_BUTTON", true);
			intent.putExtra("SELECTED_POSITION", position);
			intent.putExtra("SHOW_DOWNLOAD", false);
			intent.putStringArrayListExtra("IMAGE_LINKS", lstImageLinks);
			startActivityForResult(intent, 10013);
		} else {
			context.mediaManager.play(adapter.getItem(position));
		}
	}

	/**
	 * Left empty; the long-click listener in setupGrid still calls it.
	 */
	public final void onItemLongClick(int position) {
	}

	public void updateTitle() {
		try {
			// Before the task has loaded module, the title is left unchanged.
			if (module != null) {
				String moduleName = ModuleNames.getDisplayName(context, module.getName());
				// A module whose display name is Photos showing bucket Camera gets the title
				// "Photos - Camera".
				String title = moduleName + " - " + mediaItem.bucketName;
				mainActivity.setToolbarTitle(title);
			}
		} catch (Exception ex) {
			// Exceptions without a message are dropped without logging.
			if (ex.getMessage() != null) {
				ErrorLogger.log(ex);
			}
		}
	}

	/**
	 * Scroll positions and down events are ignored; only onUpOrCancelMotionEvent changes the
	 * toolbar.
	 */
	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
	}

	@Override
	public void onDownMotionEvent() {
	}

	/**
	 * When the list is dragged back towards its start (DOWN), the hidden toolbar and player
	 * controller are shown. When it moves on towards its end (UP), both are hidden. The
	 * isToolbarVisible checks keep them from being toggled twice.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		if (scrollState == ScrollState.DOWN) {
			if (!mainActivity.isToolbarVisible()) {
				mainActivity.showToolbar(null);
				context.mediaManager.show();
			}
		} else if (scrollState == ScrollState.UP) {
			if (mainActivity.isToolbarVisible()) {
				mainActivity.hideToolbar(null);
				context.mediaManager.hide();
			}
		}
	}
}
