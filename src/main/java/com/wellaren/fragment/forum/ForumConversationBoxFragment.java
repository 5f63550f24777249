/*
 * Shows one forum module's conversations in a list that loads page by page. onActivityCreated
 * builds the list with a spacer header and a loading footer, then starts a ConversationLoadTask.
 * Each task fetches page pageIndex + 1 in the background. On success it advances pageIndex,
 * creates or extends the adapter, and clears hasMore when a page comes back short. Scrolling to
 * the last row starts another task once the previous one has finished. The refresh item and a
 * result from the new-conversation screen both clear the rows and restart from page 0. Tapping a
 * row stores the conversation in the forum session and passes its id to the host activity, which
 * must implement OnConversationSelectedListener.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.wellaren.R;

import app.core.helper.ForumApi;
import core.common.data.forum.Conversation;
import core.common.data.forum.ConversationPage;
import app.core.model.forum.ForumModule;
import app.core.helper.BackgroundTask;
import app.core.support.MenuUtils;
import app.core.util.ColorUtils;
import core.app.util.DateUtils;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {

	public View footerView;
	public OnConversationSelectedListener listener;
	/**
	 * Index of the last page loaded; -1 means no page has been loaded yet, so the next request is
	 * for page 0.
	 */
	public int pageIndex = -1;
	/**
	 * Sent as the page size with each request and compared with the number of rows returned. For
	 * example, asking for 20 and getting 13 marks the last page.
	 */
	public int pageSize = 20;
	/**
	 * Cleared after a short page. It decides whether the footer is shown and whether scrolling to
	 * the end starts a load. Refresh and a new-conversation result set it again.
	 */
	public boolean hasMore = true;
	public long moduleId;
	/**
	 * The running or most recent load; null until the first load. When onActivityCreated runs
	 * again on this instance and finds it finished, the list is rebound to the existing adapter
	 * instead of being fetched again.
	 */
	public ConversationLoadTask loadTask;
	public boolean isLoading = false;
	public TextView emptyView;
	public ListView listView;
	public ApplicationContext appContext;
	public ConversationAdapter adapter;
	/**
	 * Looked up from moduleId in onActivityCreated; its sign-in state decides where the add-new
	 * item leads.
	 */
	public ForumModule forum;
	
	/**
	 * The host activity receives the selected conversation through this; onAttach casts the
	 * activity to it.
	 */
	public interface OnConversationSelectedListener {
		public void onConversationSelected(Long moduleId, String conversationId);
	}

	/**
	 * items is the same list handed to the ArrayAdapter superclass, which uses it as its backing
	 * list, so rows appended with addAll are also seen through items.get.
	 */
	public class ConversationAdapter extends ArrayAdapter<Conversation> {

		public List<Conversation> items;
		public LayoutInflater inflater;
		public ApplicationContext appContext;
		public int itemLayoutRes;

		public ConversationAdapter(Context context, int resource, List<Conversation> objects, int itemLayoutRes) {
			super(context, resource, objects);
			this.appContext = (ApplicationContext) context.getApplicationContext();
			this.items = objects;
			this.itemLayoutRes = itemLayoutRes;
			this.inflater = (LayoutInflater) appContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder;
				if (convertView == null) {
					convertView = inflater.inflate(itemLayoutRes, null, false);
					holder = new ViewHolder();
					holder.nameView = convertView.findViewById(R.id.name);
					holder.timeView = convertView.findViewById(R.id.time);
					holder.messageView = convertView.findViewById(R.id.message);
					holder.statusView = convertView.findViewById(R.id.status);
					holder.avatarView = convertView.findViewById(R.id.avatar);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				Conversation conversation = items.get(position);
				String url = null;
				String userName = null;
				if (conversation.extras != null) {
					if (conversation.extras.containsKey(conversation.username)) {
						HashMap<String, Object> extras = (HashMap<String, Object>) conversation.extras.get(conversation.username);
						if (extras.containsKey("icon_url")) url = (String) extras.get("icon_url");
						// The name is stored as bytes and is decoded with the platform's default
						// charset; without it the plain username is shown.
						if (extras.containsKey("username")) userName = new String( (byte[]) extras.get("username") );
					}
				}

				// Without extras or an icon URL the theme's placeholder replaces a recycled row's image.
				if (url != null && url.length() > 0) {
					Uri uri = Uri.parse(url);
					PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(uri);
					builder.setAutoPlayAnimations(true);
					builder.setOldController(holder.avatarView.getController());
					DraweeController controller = builder.build();
					holder.avatarView.setController(controller);
				} else {
					if (appContext.themeManager.isDarkTheme()) {
						holder.avatarView.setImageResource(R.drawable.ic_profile_full);
					} else {
						holder.avatarView.setImageResource(R.drawable.ic_profile_full_inverse);
					}
				}

				if (userName == null) userName = conversation.username;				
				holder.nameView.setText(userName);
				
				Date today = new Date();
				if (conversation.date != null) {
					holder.timeView.setVisibility(View.VISIBLE);
					// Dates from today show only the time and older ones show the date, both in
					// the device's default time zone.
					if (DateUtils.isSameDay(conversation.date, today))
						holder.timeView.setText(DateUtils.formatTime(appContext, conversation.date, TimeZone.getDefault()));
					else
						holder.timeView.setText(DateUtils.formatDate(appContext, conversation.date, TimeZone.getDefault()));
				} else {
					// The empty text clears whatever a recycled row showed before.
					holder.timeView.setVisibility(View.VISIBLE);
					holder.timeView.setText("");
				}
				
				if (appContext.themeManager.isDarkTheme()) {
					holder.messageView.setTextColor(appContext.getResources().getColor(R.color.holo_text_light));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.holo_text_light_gray));
					holder.nameView.setTextColor(appContext.getResources().getColor(R.color.holo_text_light_gray));		
					holder.statusView.setTextColor(appContext.getResources().getColor(R.color.holo_text_light_gray));
				} else {
					holder.messageView.setTextColor(appContext.getResources().getColor(R.color.holo_text_dark));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.holo_text_dark_gray));
					holder.nameView.setTextColor(appContext.getResources().getColor(R.color.holo_text_dark_gray));		
					holder.statusView.setTextColor(appContext.getResources().getColor(R.color.holo_text_dark_gray));				
				}
				
				if (conversation.message != null && conversation.message.length() > 0) {
					holder.messageView.setVisibility(View.VISIBLE);
					holder.messageView.setText(conversation.message);
				} else {
					// Rows without message text collapse the message line rather than leaving an
					// empty gap.
					holder.messageView.setVisibility(View.GONE);
				}
			} catch(Exception ex) {
				ErrorLogger.log(ex);
			}
			return convertView;
		}

	}
	
    /**
     * Hides the bar once the fade ends. Without fillAfter, a view returns to full opacity when its
     * animation finishes, so the fade alone would not keep it hidden.
     */
    public class ProgressBarFadeListener implements Animation.AnimationListener {  
        public ProgressBar progressBar;  
          
        public ProgressBarFadeListener(ProgressBar progressBar) {  
                this.progressBar = progressBar;  
        }  
          
        @Override
        public void onAnimationEnd(Animation animation) {  
                progressBar.setVisibility(View.GONE);  
        }  
  
        @Override
        public void onAnimationRepeat(Animation animation) { }  
        @Override
        public void onAnimationStart(Animation animation) { }  

    } 

	public class ViewHolder {
		public TextView nameView;
		public TextView timeView;		
		public TextView messageView;
		public SimpleDraweeView avatarView;	
		public TextView statusView;
	}

	/**
	 * Loads one page. onPreExecute and onPostExecute run on the UI thread and touch the views;
	 * doInBackground only calls the forum API.
	 */
	public class ConversationLoadTask extends BackgroundTask<Void, Void, ForumApi.Result<ConversationPage>> {

		@Override
		public void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			showProgress();
		}
		
		@Override
		public ForumApi.Result<ConversationPage> doInBackground(Void... params) {
			try {
				// pageIndex is read here but only advanced in onPostExecute after a success. A
				// failed request therefore leaves it unchanged: with pageIndex 2, page 3 is asked
				// for again on the next load.
				int nextPageIndex = pageIndex + 1;
				return appContext.forumApi.getConversations(moduleId, nextPageIndex, pageSize);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				// A null result is treated as a failure in onPostExecute.
				return null;
			}
		}

		@Override
		public void onPostExecute(ForumApi.Result<ConversationPage> result) {
			// The views may no longer belong to an attached fragment when the task finishes, so
			// nothing is touched after detach.
			if (!isAdded()) {
				return;
			}
			if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
				pageIndex++;
				if (adapter == null) {
					if (appContext.themeManager.isDarkTheme())
						adapter = new ConversationAdapter(appContext, R.layout.fragment_conversation_box, result.data.conversations, R.layout.fragment_conversation_row_dark);
					else
						adapter = new ConversationAdapter(appContext, R.layout.fragment_conversation_box, result.data.conversations, R.layout.fragment_conversation_row);
					listView.setAdapter(adapter);
				} else {
					// addAll appends later pages after the earlier rows and notifies the list.
					adapter.addAll(result.data.conversations);
					if (listView.getAdapter() == null)
						listView.setAdapter(adapter);
				}
				// A full page keeps hasMore set. For example, 20 rows out of 20 lead to one more
				// request, and an empty or short reply then ends paging.
				if (result.data.conversations.size() < pageSize) {
					hasMore = false;
				}

				if (!hasMore) {
					listView.removeFooterView(footerView);
				}
												
				// show/hide empty view
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

    			// After the first page, the list scrolls to the first row below the spacer header.
    			if (pageIndex == 0)
    				listView.setSelectionAfterHeaderView();
				isLoading = false;
				
				fadeOutProgress();
			} else {
				// show the empty view unless rows of earlier pages are shown
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				
				// The server's message is used when present; otherwise the generic error string is
				// shown.
				String message = getString(R.string.error_msg);
				if (result != null && result.message != null && result.message.length() > 0)
					message = result.message;
				Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);		
	    		toast.show();				
			}
			fadeOutProgress();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reads the module id, builds the list's header, footer and listeners, then either rebinds
		// to rows already loaded or starts the first load. A failure anywhere, including the
		// action bar cast, is logged and leaves setup unfinished.
		View view = getView();
		try {
			
			ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();	
			actionBar.setDisplayHomeAsUpEnabled(true);	
			actionBar.setHomeButtonEnabled(true);
			
			moduleId = getArguments().getLong("ARG_MODULE_ID");
			forum = appContext.forumApi.getForum(moduleId);
			
			emptyView = view.findViewById(R.id.empty_view);
			emptyView.setVisibility(View.GONE);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.holo_white));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.holo_black));
			}
			
			listView = view.findViewById(R.id.listView1);
			listView.setVisibility(View.GONE);
			
			// Spacer header as tall as the action bar
			View fakeGridHeaderView = new View(getActivity());
			// The spacer is the action bar height plus dpToPx of 2, so the first row starts below
			// the action bar.
			fakeGridHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DensityUtils.dpToPx(appContext, 2)));
			fakeGridHeaderView.setMinimumHeight(getActionBarHeight());
			// A clickable view handles its own touches, so tapping the spacer does not reach the
			// item click listener, whose position arithmetic assumes a real row.
			fakeGridHeaderView.setClickable(true);
			listView.addHeaderView(fakeGridHeaderView);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position counts the header as 0, which openConversation offsets.
					openConversation(position);
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// The total count includes the header and the footer. For example, with a
					// header, 20 rows and a footer the total is 22, and first 15 plus 7 visible
					// reaching 22 means the end is in view.
					if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) { // at the end of list
						if (isLoading == false) {
							// Ready to load more
							if (loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
								loadTask = new ConversationLoadTask();
								loadTask.execute();
							}
						}
					}
				}
			});

			if (hasMore) {
				// Not selectable, so the footer never reaches the item click listener.
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.listview_footer_empty, listView, false);
				listView.addFooterView(footerView, null, false);
			}			
			
			// A finished task means rows, or an empty result, are already in memory, so no request
			// is made and only the views are restored.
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
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}			
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 8 matches the one used to open ForumNewConversationActivity.
		if (requestCode == 8 && resultCode == Activity.RESULT_FIRST_USER) {
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			// Resetting to -1 makes the next load request page 0 again; paging starts again, with
			// the loading footer a short last page removed.
			pageIndex = -1;
			// hasMore false means the footer was removed, so it is added back only then and never
			// twice.
			if (!hasMore)
				listView.addFooterView(footerView, null, false);
			hasMore = true;
            loadTask = new ConversationLoadTask();
            loadTask.execute();	
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the listener fails at attach time with a
			// ClassCastException.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Kept for the lifetime of this fragment; onActivityCreated, the load task and the adapter
		// all depend on it being set here first.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_conversation, menu);
        try {
            MenuItem menuRefresh = menu.findItem(R.id.refresh);
            MenuItem menuNew = menu.findItem(R.id.add_new);

            // The icons are tinted white or dark, whichever contrasts with the theme's action bar
            // background.
            int textColor = ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor);
            if (textColor == Color.WHITE) {
                menuRefresh.setIcon(R.drawable.ic_action_refresh);
                MenuUtils.tint(appContext, menuRefresh, R.color.white);
                menuNew.setIcon(R.drawable.ic_add);
                MenuUtils.tint(appContext, menuNew, R.color.white);
            } else {
                menuRefresh.setIcon(R.drawable.ic_action_refresh);
                MenuUtils.tint(appContext, menuRefresh, R.color.holo_dark_action_bar_title_text_color);
                menuNew.setIcon(R.drawable.ic_add);
                MenuUtils.tint(appContext, menuNew, R.color.holo_dark_action_bar_title_text_color);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_conversation_box, null);  
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.add_new:
        	// A user who is not signed in is sent to sign in first. Otherwise the new-conversation
        	// screen is opened for a result with code 8, which onActivityResult handles.
        	if (forum.isSignedIn() == false) {
        		Intent intent = new Intent(appContext, ForumSignInActivity.class);
        		intent.putExtra("ARG_MODULE_ID", moduleId);
        		appContext.startActivity(intent);
        	} else {
        		Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
		        intent.putExtra("ARG_MODULE_ID", moduleId);
		        getActivity().startActivityForResult(intent, 8);
        	}
	        break;
		case R.id.refresh:
			// Refresh is ignored while a load is running, so an in-flight page cannot be appended
			// after the rows are cleared.
			if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				pageIndex = -1;
				if (!hasMore)
					listView.addFooterView(footerView, null, false);
				hasMore = true;
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
			break;
        }
        return super.onOptionsItemSelected(item);
    }
        
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.refresh);
        item.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }    
	
	@Override
	public void onResume() {
		super.onResume();
        setMenuVisibility(true);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Resolves actionBarSize from the activity's theme and returns it in pixels, or -1 when the
	 * attribute does not resolve.
	 */
	public int getActionBarHeight() {
		TypedValue typedValue = new TypedValue();
		int[] actionBarSizeAttr = new int[] { androidx.appcompat.R.attr.actionBarSize  };
		TypedArray styledAttributes = getActivity().obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
		int actionBarHeight = styledAttributes.getDimensionPixelSize(0, -1);
		styledAttributes.recycle();
		return actionBarHeight;
	}
	
    /**
     * Does nothing when there is no view; the bar is hidden by ProgressBarFadeListener when the
     * animation ends.
     */
    public final void fadeOutProgress() {  
        try {
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);  
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_anim);  
                fadeOut.setAnimationListener(new ProgressBarFadeListener(progressBar));  
                progressBar.startAnimation(fadeOut);  
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }  
	
	public final void openConversation(int position) {
		// Subtracting 1 skips the spacer header, so list position 1 maps to adapter item 0. The
		// session is updated before the listener is called, so the listener side can already read
		// the current conversation.
		Conversation conversation = adapter.getItem(position-1);
    	appContext.forumSession.currentConversation = conversation;
    	listener.onConversationSelected(moduleId, conversation.conversationId);
	}
	
	/**
	 * With no view or no progress bar, the exception is caught and only logged.
	 */
	public final void showProgress() {
		try {
			View view = getView();
			ProgressBar progressBar = view.findViewById(R.id.progress);  
		    progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}  

}
