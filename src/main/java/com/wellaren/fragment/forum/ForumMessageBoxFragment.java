/*
 * Shows the messages of one forum message box as a paged list, loading pages through
 * MessageLoadTask and appending each page to a MessageListAdapter. The page counter, hasMore flag,
 * footer view and current task are shared by the scroll listener, the refresh menu item and the
 * task's callbacks. Each of these starts a new load only when no task is running. onAttach must
 * find an OnMessageSelectedListener host, onCreate caches the application context, and
 * onActivityCreated reads the module and box arguments and starts the first load. A tapped row is
 * passed to the host through openMessage.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.wellaren.activity.forum.ForumNewMessageActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.wellaren.R;

import app.core.helper.ForumApi;
import app.core.model.forum.ForumModule;
import core.app.data.forum.ForumMessage;
import app.core.helper.BackgroundTask;
import app.core.support.MenuUtils;
import app.core.util.ColorUtils;
import core.app.util.DateUtils;
import app.core.util.ErrorLogger;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Messages in a message box
 */
public class ForumMessageBoxFragment extends Fragment {

	/**
	 * The host activity, cast in onAttach; openItem sends the tapped message's id to it.
	 */
	private OnMessageSelectedListener listener;

	private MessageListAdapter adapter;
	private ListView listView;
	private TextView emptyView;
	private long moduleId;
	/**
	 * Read from the arguments; an "INBOX" value, in any case, makes rows show the sender before
	 * the recipient.
	 */
	private String boxId;
	private ApplicationContext applicationContext;
	/**
	 * Looked up from moduleId; only its sign-in state is used, to decide what the create-message
	 * item opens.
	 */
	private ForumModule forum;

	// Pagination
	private MessageLoadTask loadTask;
	/**
	 * Index of the last page loaded, -1 before any. Each load requests page + 1, and page only
	 * advances after a successful result: after two good loads page is 1 and the next request is
	 * page 2.
	 */
	private int page = -1;
	/**
	 * A result with fewer rows than this, for example 13 of 20, is taken as the last page and ends
	 * paging.
	 */
	private int pageSize = 20;
	/**
	 * Non-selectable loading row kept at the list end while more pages may exist, and removed once
	 * the last page arrives.
	 */
	private View footerView;
	private boolean hasMore = true;
	/**
	 * Checked by the scroll listener before it starts a load, and set back to false after each
	 * successful page.
	 */
	private boolean loading = false;

	// Container Activity must implement this interface
	public interface OnMessageSelectedListener {
		/**
		 * Receives the module id, the box id and the id of the tapped message.
		 */
		public void openMessage(Long moduleId, String boxId, String messageId);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView, so getView() returns the inflated layout and applicationContext
		// has already been set in onCreate.
		final View layout = getView();
		try {
			final Bundle bundle = getArguments();
			moduleId = bundle.getLong("ARG_MODULE_ID");
			boxId = bundle.getString("ARG_BOX_ID");

			// Any failure in this setup, for example missing arguments, is caught below and only
			// logged.
			forum = applicationContext.forumApi.getForum(moduleId);

			// Empty view
			emptyView = layout.findViewById(R.id.emptyView);
			// The list and the empty text both start hidden; the first load result or the restore
			// branch below chooses which one to show.
			emptyView.setVisibility(View.GONE);
			if (applicationContext.themeManager.isDarkTheme())
				emptyView.setTextColor(getResources().getColor(R.color.list_item_title_dark_color));
			else
				emptyView.setTextColor(getResources().getColor(R.color.list_item_title_color));

			listView = layout.findViewById(R.id.listView);
			listView.setVisibility(View.GONE);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					openItem(position);
				}
			});
			// Drives infinite scrolling: a new page is requested when the last row comes into
			// view.
			listView.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Infinite scroll
					if (hasMore && visibleItemCount > 0 && visibleItemCount > 0 && totalItemCount > 0
							&& firstVisibleItem + visibleItemCount == totalItemCount) {
						// Only a finished task may be replaced, so at most one load runs at a
						// time. The first load is always started in onActivityCreated, so loadTask
						// is already set whenever scrolling happens.
						if (loading == false && loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
							loadTask = new MessageLoadTask();
							loadTask.execute();
						}
					}
				}
			});

			// Paging is not finished yet, so the loading row is added again each time the view is
			// rebuilt.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_loading, listView, false);
				listView.addFooterView(footerView, null, false);
			}

			// A non-null task means this fragment instance outlived its previous view. A finished
			// task's adapter is attached again without reloading. A running task attaches the
			// adapter itself in onPostExecute.
			if (loadTask != null) {
				if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// First creation: load page 0.
				loadTask = new MessageLoadTask();
				loadTask.execute();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			listener = (OnMessageSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Cached here because onActivityCreated, the options menu and the load task all read it.
		applicationContext = ((ApplicationContext) getActivity().getApplicationContext());

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_message_box_menu, menu);

		try {
			final MenuItem refreshItem = menu.findItem(R.id.refresh_menu_item);
			final MenuItem createMessageItem = menu.findItem(R.id.create_message_menu_item);

			// Icons are tinted white when white is the contrast color for the action bar
			// background, and black otherwise.
			if (ColorUtils
					.getContrastColor(applicationContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
				refreshItem.setIcon(R.drawable.ic_navigation_refresh);
				MenuUtils.tint(applicationContext, refreshItem, R.color.white);
				createMessageItem.setIcon(R.drawable.ic_content_new);
				MenuUtils.tint(applicationContext, createMessageItem, R.color.white);
			} else {
				refreshItem.setIcon(R.drawable.ic_navigation_refresh);
				MenuUtils.tint(applicationContext, refreshItem, R.color.black);
				createMessageItem.setIcon(R.drawable.ic_content_new);
				MenuUtils.tint(applicationContext, createMessageItem, R.color.black);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.refresh_menu_item) {
			// Refresh is ignored while a load is running. Otherwise the rows are cleared, both
			// views are hidden until the new result arrives, and paging restarts from page 0.
			if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}

				page = -1;
				// Paging starts again, with the loading footer a short last page removed.
				if (!hasMore)
					listView.addFooterView(footerView, null, false);
				hasMore = true;
				loadTask = new MessageLoadTask();
				loadTask.execute();
			}
		} else if (itemId == R.id.create_message_menu_item) {
			if (forum.isSignedIn() == false) {
				// Sign in
				Intent signIn = new Intent(applicationContext, ForumSignInActivity.class);

				signIn.putExtra("ARG_MODULE_ID", moduleId);
				// Started from the application context, so no result comes back to this fragment.
				applicationContext.startActivity(signIn);
			} else {
				// Create new message
				final Intent intent = new Intent(applicationContext, ForumNewMessageActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				// Request code 5 identifies this launch when a result reaches the fragment's
				// onActivityResult.
				startActivityForResult(intent, 5);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The refresh item is enabled again each time the menu is prepared.
		menu.findItem(R.id.refresh_menu_item).setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_message_box_fragment, null);
	}

	private void openItem(int position) {
		// The footer is added as non-selectable, so clicks only come from adapter rows and
		// position indexes the adapter directly.
		final ForumMessage item = adapter.getItem(position);
		listener.openMessage(moduleId, boxId, item.id);
	}

	private void fadeOutProgress() {
		// Does nothing once the view is gone. The listener hides the bar only when the fade ends,
		// so it stays visible while fading.
		try {
			if (getView() != null) {
				final ProgressBar progressBar = getView().findViewById(R.id.loadingProgressBar);
				final Animation animHideProgress = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
				animHideProgress.setAnimationListener(new ProgressHideListener(progressBar));
				progressBar.startAnimation(animHideProgress);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	private void showProgressBar() {
		try {
			// Without a view, the exception thrown here is caught and logged.
			getView().findViewById(R.id.loadingProgressBar).setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * List Adapter
	 */
	class MessageListAdapter extends ArrayAdapter<ForumMessage> {
		/**
		 * The list given to the base adapter; getView reads rows from it by position.
		 */
		private List<ForumMessage> messages;
		private ApplicationContext appContext;
		private LayoutInflater inflater;
		private int itemLayout;

		/**
		 * Rows are built from itemLayout in getView, which chooses the dark or light row layout.
		 */
		public MessageListAdapter(Context context, int textViewResourceId, List<ForumMessage> objects, int itemLayout) {
			super(context, textViewResourceId, objects);
			this.appContext = ((ApplicationContext) context.getApplicationContext());
			this.messages = objects;
			this.itemLayout = itemLayout;
			this.inflater = (LayoutInflater) appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new row caches its child views in a ViewHolder tag, and a
			// reused row reads them back. Every field is set again on each bind because recycled
			// rows keep old values. Errors are logged and the row is returned as filled so far.
			try {
				ViewHolder viewHolder;

				if (convertView == null) {
					convertView = inflater.inflate(itemLayout, null, false);
					viewHolder = new ViewHolder();
					viewHolder.senderText = convertView.findViewById(R.id.list_message_sender_textview);
					viewHolder.dateText = convertView.findViewById(R.id.list_message_date_textview);
					viewHolder.statusText = convertView.findViewById(R.id.list_message_status_textview);
					viewHolder.titleText = convertView.findViewById(R.id.list_message_title_textview);
					viewHolder.avatarView = convertView.findViewById(R.id.avatarView);
					convertView.setTag(viewHolder);
				} else
					viewHolder = (ViewHolder) convertView.getTag();

				final ForumMessage message = messages.get(position);
				if (message.title != null && message.title.length() > 0) {
					viewHolder.titleText.setText(message.title);
					viewHolder.titleText.setVisibility(View.VISIBLE);
				} else {
					viewHolder.titleText.setVisibility(View.GONE);
				}

				// The inbox shows the sender and falls back to the first recipient. Other boxes
				// show the first recipient and fall back to the sender. If both are missing, the
				// text is empty.
				if (boxId.equalsIgnoreCase("INBOX")) {
					if (message.senderName != null) {
						viewHolder.senderText.setText(message.senderName);
					} else if (message.recipients != null && message.recipients.size() > 0) {
						viewHolder.senderText.setText(message.recipients.get(0).name);
					} else {
						viewHolder.senderText.setText("");
					}
				} else {
					if (message.recipients != null && message.recipients.size() > 0) {
						viewHolder.senderText.setText(message.recipients.get(0).name);
					} else if (message.senderName != null) {
						viewHolder.senderText.setText(message.senderName);
					} else {
						viewHolder.senderText.setText("");
					}
				}

				final Date date = message.date;
				if (date != null) {
					viewHolder.dateText.setVisibility(View.VISIBLE);
					// A message from today shows only its time; older ones show the date. Both use
					// the device time zone.
					if (DateUtils.isSameDay(date, new Date())) {
						viewHolder.dateText.setText(DateUtils.formatTime(appContext, date, TimeZone.getDefault()));
					} else {
						viewHolder.dateText.setText(DateUtils.formatDate(appContext, date, TimeZone.getDefault()));
					}
				} else {
					// A missing date leaves the field visible but empty.
					viewHolder.dateText.setVisibility(View.VISIBLE);
					viewHolder.dateText.setText("");
				}

				if (appContext.themeManager.isDarkTheme()) {
					viewHolder.statusText.setTextColor(appContext.getResources().getColor(R.color.list_primary_dark_color));
					viewHolder.dateText.setTextColor(appContext.getResources().getColor(R.color.list_secondary_dark_color));
					viewHolder.senderText.setTextColor(appContext.getResources().getColor(R.color.list_secondary_dark_color));
					viewHolder.titleText.setTextColor(appContext.getResources().getColor(R.color.list_secondary_dark_color));
				} else {
					viewHolder.statusText.setTextColor(appContext.getResources().getColor(R.color.list_primary_color));
					viewHolder.dateText.setTextColor(appContext.getResources().getColor(R.color.list_secondary_color));
					viewHolder.senderText.setTextColor(appContext.getResources().getColor(R.color.list_secondary_color));
					viewHolder.titleText.setTextColor(appContext.getResources().getColor(R.color.list_secondary_color));
				}

				if (message.status != null && message.status.length() > 0) {
					viewHolder.statusText.setVisibility(View.VISIBLE);
					viewHolder.statusText.setText(message.status);
				} else {
					viewHolder.statusText.setVisibility(View.GONE);
				}

				// The avatar loads through Fresco, reusing the view's old controller. Without a
				// URL, the placeholder that matches the theme is shown.
				if (message.avatarUrl != null && message.avatarUrl.length() > 0) {
					final Uri avatarUri = Uri.parse(message.avatarUrl);
					final DraweeController controller = Fresco.newDraweeControllerBuilder()
							.setUri(avatarUri).setAutoPlayAnimations(true)
							.setOldController(viewHolder.avatarView.getController()).build();
					viewHolder.avatarView.setController(controller);
				} else {
					if (appContext.themeManager.isDarkTheme())
						viewHolder.avatarView.setImageResource(R.drawable.ic_avatar_dark);
					else
						viewHolder.avatarView.setImageResource(R.drawable.ic_avatar_light);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return convertView;
		}
	}

	/**
	 * Child views of one row, stored as that row's tag so they are looked up only when the row is
	 * first inflated.
	 */
	class ViewHolder {
		public TextView senderText;
		public TextView dateText;
		public TextView statusText;
		public TextView titleText;
		public SimpleDraweeView avatarView;
	}

	// Progress hider animation listener
	class ProgressHideListener implements Animation.AnimationListener {

		private ProgressBar progressBar;

		public ProgressHideListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// A view animation does not change visibility, so without this line the bar would show
			// again when the fade ends.
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * Background task to load item in background
	 */
	private class MessageLoadTask extends BackgroundTask<Void, Void, ForumApi.Result<List<ForumMessage>>> {

		@Override
		public void onPreExecute() {
			// Hides the empty text and shows the progress bar before the request is sent.
			emptyView.setVisibility(View.GONE);
			showProgressBar();
		}

		@Override
		public ForumApi.Result<List<ForumMessage>> doInBackground(Void... params) {
			try {
				// With page at -1 this asks for page 0. A thrown exception is logged and null is
				// returned, which onPostExecute treats as a failure.
				final int loadPage = getPage() + 1;
				return applicationContext.forumApi.getMessages(getModuleId(),
						getBoxId(), loadPage,
						getPageSize());
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			return null;
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

		@Override
		public void onPostExecute(ForumApi.Result<List<ForumMessage>> result) {
			// Once the fragment is detached, the result is dropped without touching views or
			// state.
			if (!isAdded())
				return;

			if (result != null && result.success && result.data.size() >= 0) {
				// Advanced before the checks below, so getPage() then gives the index of the page
				// just loaded.
				nextPage();

				// The first successful page creates the adapter around its own list. Later pages
				// are appended, and the adapter is attached again if a rebuilt list has none.
				if (getAdapter() == null) {
					if (applicationContext.themeManager.isDarkTheme())
						adapter = new MessageListAdapter(applicationContext, R.layout.forum_message_box_fragment, result.data,
								R.layout.forum_message_box_list_item_dark);
					else
						adapter = new MessageListAdapter(applicationContext, R.layout.forum_message_box_fragment, result.data,
								R.layout.forum_message_box_list_item_light);
					getListView().setAdapter(adapter);
				} else {
					adapter.addAll(result.data);
					if (getListView().getAdapter() == null)
						getListView().setAdapter(adapter);
				}

				// A full page keeps paging on. If the next request then returns no rows, that
				// empty page ends it.
				if (result.data.size() < getPageSize())
					setHasMore(false);

				if (!hasMore())
					getListView().removeFooterView(getFooterView());

				if (getAdapter() != null && getAdapter().getCount() != 0) {
					getListView().setVisibility(View.VISIBLE);
					getEmptyView().setVisibility(View.GONE);
				} else {
					getListView().setVisibility(View.GONE);
					getEmptyView().setVisibility(View.VISIBLE);
				}

				// Scroll to the top on the first page
				if (getPage() == 0)
					getListView().setSelectionAfterHeaderView();

				loading = false;
				hideProgressAnimated();
			} else {
				// On failure, or a null result from an exception in doInBackground, a list with no
				// rows is hidden and the server message is toasted. The generic error string is
				// used when no message is given.
				if (getAdapter() == null || getAdapter().getCount() == 0) {
					getListView().setVisibility(View.GONE);
					getEmptyView().setVisibility(View.VISIBLE);
				}
				String message = "";
				if (result != null && result.message != null && result.message.length() > 0)
					message = result.message;
				else
					message = getString(R.string.Error);

				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
						.show();
			}

			// The progress bar fades out after both success and failure.
			hideProgressAnimated();
		}

	}

	/**
	 * Helper methods
	 */

	private boolean hasMore() {
		return hasMore;
	}

	private void setHasMore(boolean value) {
		hasMore = value;
	}

	/**
	 * Called only after a successful load, so a failed page is requested again on the next load.
	 */
	private void nextPage() {
		page++;
	}

	private int getPage() {
		return page;
	}

	private int getPageSize() {
		return pageSize;
	}

	private long getModuleId() {
		return moduleId;
	}

	private String getBoxId() {
		return boxId;
	}

	private MessageListAdapter getAdapter() {
		return adapter;
	}

	private ListView getListView() {
		return listView;
	}

	private TextView getEmptyView() {
		return emptyView;
	}

	private View getFooterView() {
		return footerView;
	}

	private void hideProgressAnimated() {
		// Used by MessageLoadTask once a result has been handled.
		fadeOutProgress();
	}
}
