/*
 * Shows one module's Twitter timeline in a list with pull-to-refresh. onViewCreated loads the
 * module named by the "ModuleId" argument, sets a contrasting action bar title, fetches the
 * module's Twitter metadata, wires up the views and starts TimelineLoadTask. That task initializes
 * the Twitter SDK from the metadata keys in the background and builds a TweetTimelineListAdapter
 * for the configured timeline type, which onPostExecute attaches to the list. Menu and swipe
 * refreshes reuse that adapter, and every load or action callback switches between the list and
 * the empty view. Scroll direction hides or shows the toolbar together with the media manager.
 */
package com.wellaren.fragment.twitter;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;
import com.wellaren.fragment.HomeTabFragment;
import com.wellaren.metadata.MetadataModuleTwitter;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.wellaren.view.observablescrollview.ObservableListView;
import com.wellaren.view.observablescrollview.ObservableScrollViewCallbacks;
import com.wellaren.view.observablescrollview.ScrollState;
import com.wellaren.R;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.CollectionTimeline;
import com.twitter.sdk.android.tweetui.SearchTimeline;
import com.twitter.sdk.android.tweetui.TimelineResult;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;
import com.twitter.sdk.android.tweetui.TwitterListTimeline;
import com.twitter.sdk.android.tweetui.UserTimeline;

import app.core.helper.ModuleNames;
import app.core.util.ColorUtils;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;

public class TwitterFragment extends ListFragment implements ObservableScrollViewCallbacks {
  /**
   * Host activity, cast in onCreate; the cast throws ClassCastException unless this fragment runs
   * inside MainActivity.
   */
  public MainActivity activity;

  /**
   * Assigned on the background thread by TimelineLoadTask. It stays null until that task ends, and
   * for good if the timeline type matches none of the four known names or building throws, so
   * every refresh path checks it first.
   */
  public TweetTimelineListAdapter adapter;

  public ApplicationContext appContext;

  public TextView emptyView;

  public ObservableListView listView;

  public long moduleId;

  public Module module;

  /**
   * Holds the consumer key and secret, the timeline type and one or two type values; onViewCreated
   * sets it before starting the load task that reads it.
   */
  public MetadataModuleTwitter metadata;

  public ProgressBar progressBar;

  /**
   * Shared action callback given to whichever adapter is built: a failure swaps the list for the
   * empty view, and a success swaps them back.
   */
  public Callback<Tweet> tweetCallback;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.activity = (MainActivity)getActivity();
    this.appContext = (ApplicationContext)getActivity().getApplicationContext();
    this.tweetCallback = new Callback<Tweet>() {
        @Override
        public void failure(TwitterException exception) {
          listView.setVisibility(View.GONE);
          emptyView.setVisibility(View.VISIBLE);
        }

        @Override
        public void success(com.twitter.sdk.android.core.Result<Tweet> result) {
          listView.setVisibility(View.VISIBLE);
          emptyView.setVisibility(View.GONE);
        }
      };
    // Without this, onCreateOptionsMenu is never called and the refresh item never appears.
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.twitter, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_twitter, null);
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    // Manual refresh from the menu; adapter is null until the load task builds it, so there is
    // nothing to refresh before loading ends or after a failed load.
    if (item.getItemId() == R.id.menu_refresh && this.adapter != null) {
      this.adapter.refresh(new Callback<TimelineResult<Tweet>>() {
          @Override
          public void failure(TwitterException exception) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
          }

          @Override
          public void success(com.twitter.sdk.android.core.Result<TimelineResult<Tweet>> result) {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
          }
        });
    }
    // The superclass still receives every item, so this returns the base result even after a
    // refresh was started.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Tab bar and bottom view are hidden for this screen, while the toolbar is reset only when
    // this fragment is not nested inside a HomeTabFragment.
    this.activity.setTabBarVisibility(View.GONE, View.GONE);
    this.activity.setBottomViewVisibility(View.GONE);
    if (!(getParentFragment() instanceof HomeTabFragment))
      this.activity.resetToolbar(); 
  }

  @Override
  public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    // Hide the toolbar while scrolling up, show it again when scrolling down
    if (scrollState == ScrollState.UP) {
      if (this.activity.isToolbarVisible()) {
        this.activity.hideToolbar(null);
        // The media manager follows the toolbar so both hide or show together. The visibility
        // checks stop repeated events in one direction from calling hide or show again.
        this.appContext.mediaManager.hide();
      }
    } else if (scrollState == ScrollState.DOWN && !this.activity.isToolbarVisible()) {
      this.activity.showToolbar(null);
      this.appContext.mediaManager.show();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // All setup runs inside one try, so an exception at any step is logged and every later step is
    // skipped. In that case the load task may never start and the list gets no adapter, header or
    // listeners.
    try {
      this.moduleId = getArguments().getLong("ModuleId");
      this.module = this.appContext.databaseManager.getModule(this.moduleId);
      ActionBar actionBar = this.activity.getSupportActionBar();
      SpannableString spannableString = new SpannableString(ModuleNames.getDisplayName(this.appContext, this.module.getName()));
      // Title colour contrasts with the theme's action bar background, across the whole title.
      spannableString.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(this.appContext.themeManager.getTheme().ActionBarBgColor))), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      actionBar.setTitle(spannableString);
      // Metadata is looked up by the module's guid rather than its numeric id.
      this.metadata = this.appContext.metadata.getTwitterMetadata(this.module.getGuid());
      MultiSwipeRefreshLayout multiSwipeRefreshLayout = getView().findViewById(R.id.swipe_refresh_layout);
      this.progressBar = getView().findViewById(R.id.progressBar);
      this.emptyView = getView().findViewById(R.id.empty);
      this.listView = getView().findViewById(android.R.id.list);
      this.listView.setScrollViewCallbacks(this);
      this.listView.setVerticalFadingEdgeEnabled(false);
      // onPostExecute runs on the main thread only after this method returns, so the header added
      // below is already in place when setAdapter is called.
      new TimelineLoadTask().execute();
      // Spacer header so the first item is not hidden under the action bar
      View header = new View(getActivity());
      // Header height is the action bar height plus 2 dp; with a 112 px bar at density 2, that is
      // 112 + 4 = 116 px.
      AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DensityUtils.dpToPx(this.appContext, 2.0F));
      header.setLayoutParams(layoutParams);
      header.setMinimumHeight(getActionBarHeight());
      header.setClickable(true);
      this.listView.addHeaderView(header);
      this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
              Toast.makeText(TwitterFragment.this.getActivity(), "Click", Toast.LENGTH_LONG).show();
            }
          });
      multiSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
              // Without an adapter (still loading, or the load failed) there is nothing to refresh.
              if (adapter == null) {
                // The swipe gesture has already shown the spinner, so it must be cleared here or
                // it keeps spinning.
                multiSwipeRefreshLayout.setRefreshing(false);
                return;
              }
              multiSwipeRefreshLayout.setRefreshing(true);
              // Both outcomes stop the spinner before switching between the list and the empty
              // view.
              adapter.refresh(new Callback<TimelineResult<Tweet>>() {
                    @Override
                    public void failure(TwitterException exception) {
                      multiSwipeRefreshLayout.setRefreshing(false);
                      listView.setVisibility(View.GONE);
                      emptyView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void success(com.twitter.sdk.android.core.Result<TimelineResult<Tweet>> result) {
                      multiSwipeRefreshLayout.setRefreshing(false);
                      listView.setVisibility(View.VISIBLE);
                      emptyView.setVisibility(View.GONE);
                    }
                  });
            }
          });
      multiSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
          android.R.color.holo_orange_light, android.R.color.holo_green_light);
      int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.global_padding_xlarge);
      int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.global_padding_large);
      int actionBarHeight = getActionBarHeight();
      // Offsets are measured from the top, so the spinner starts and rests below the action bar:
      // start is bar height plus xlarge padding, and end is bar height plus large padding.
      multiSwipeRefreshLayout.setProgressViewOffset(false, progressBarStartMargin + actionBarHeight, actionBarHeight + progressBarEndMargin);
      // A swipe is accepted over both the list and the empty view, so a refresh can still be
      // pulled after a failure has replaced the list with the empty view.
      multiSwipeRefreshLayout.setSwipeableChildren(android.R.id.list, R.id.empty);
    } catch (Exception exception) {
      ErrorLogger.log(exception);
    } 
  }

  /**
   * Resolves the actionBarSize attribute to pixels through a one-element attribute array and
   * recycles the typed array before returning. It returns -1 when the attribute gives no
   * dimension, which then shrinks the header and spinner offsets.
   */
  public int getActionBarHeight() {
    TypedValue typedValue = new TypedValue();
    int[] attrs = new int[1];
    attrs[0] = R.attr.actionBarSize;
    TypedArray typedArray = getActivity().obtainStyledAttributes(typedValue.data, attrs);
    int actionBarHeight = typedArray.getDimensionPixelSize(0, -1);
    typedArray.recycle();
    return actionBarHeight;
  }

  @Override
  public void onDownMotionEvent() {}

  @Override
  public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {}

  /**
   * The adapter field is the task's only result, which is why every generic type is Void. The
   * background step builds the adapter, and the main-thread step attaches it.
   */
  public class TimelineLoadTask extends AsyncTask<Void, Void, Void> {
    @Override
    public void onPreExecute() {
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public Void doInBackground(Void... params) {
      try {
        // The SDK is initialized with this module's keys on every load, before any timeline is
        // built.
        TwitterAuthConfig twitterAuthConfig = new TwitterAuthConfig(metadata.ConsumerKey, metadata.ConsumerSecret);
        TwitterConfig twitterConfig = new TwitterConfig.Builder(TwitterFragment.this.appContext).logger(new DefaultLogger(Log.ERROR)).twitterAuthConfig(twitterAuthConfig).debug(false).build();
        Twitter.initialize(twitterConfig);
        // A type other than the four names leaves adapter null, and onPostExecute then shows the
        // error toast; a null TimelineType throws here and ends the same way after being logged.
        if (metadata.TimelineType.equals("User")) {
          // User timeline for the screen name in the first value, asking for up to 200 tweets per
          // request.
          UserTimeline userTimeline = new UserTimeline.Builder().screenName(metadata.TimelineTypeValue1).maxItemsPerRequest(200).build();
          // The branches of each type build the same adapter and differ only in the tweet style,
          // dark or light, taken from the app theme.
          if (TwitterFragment.this.appContext.themeManager.isDarkTheme()) {
            adapter = new TweetTimelineListAdapter.Builder(TwitterFragment.this.getActivity()).setTimeline(userTimeline).setViewStyle(com.twitter.sdk.android.tweetui.R.style.tw__TweetDarkStyle).setOnActionCallback(tweetCallback).build();
          } else {
            adapter = new TweetTimelineListAdapter.Builder(TwitterFragment.this.getActivity()).setTimeline(userTimeline).setViewStyle(com.twitter.sdk.android.tweetui.R.style.tw__TweetLightStyle).setOnActionCallback(tweetCallback).build();
          } 
        } else if (metadata.TimelineType.equals("Search")) {
          SearchTimeline searchTimeline = new SearchTimeline.Builder().query(metadata.TimelineTypeValue1).build();
          if (TwitterFragment.this.appContext.themeManager.isDarkTheme()) {
            adapter = new TweetTimelineListAdapter.Builder(TwitterFragment.this.getActivity()).setTimeline(searchTimeline).setViewStyle(com.twitter.sdk.android.tweetui.R.style.tw__TweetDarkStyle).setOnActionCallback(tweetCallback).build();
          } else {
            adapter = new TweetTimelineListAdapter.Builder(TwitterFragment.this.getActivity()).setTimeline(searchTimeline).setViewStyle(com.twitter.sdk.android.tweetui.R.style.tw__TweetLightStyle).setOnActionCallback(tweetCallback).build();
          } 
        } else if (metadata.TimelineType.equals("Collection")) {
          // The collection id must parse as a decimal long; otherwise NumberFormatException is
          // caught below and adapter stays null.
          CollectionTimeline collectionTimeline = new CollectionTimeline.Builder().id(Long.parseLong(metadata.TimelineTypeValue1)).build();
          if (TwitterFragment.this.appContext.themeManager.isDarkTheme()) {
            adapter = new TweetTimelineListAdapter.Builder(TwitterFragment.this.getActivity()).setTimeline(collectionTimeline).setViewStyle(com.twitter.sdk.android.tweetui.R.style.tw__TweetDarkStyle).setOnActionCallback(tweetCallback).build();
          } else {
            adapter = new TweetTimelineListAdapter.Builder(TwitterFragment.this.getActivity()).setTimeline(collectionTimeline).setViewStyle(com.twitter.sdk.android.tweetui.R.style.tw__TweetLightStyle).setOnActionCallback(tweetCallback).build();
          } 
        } else if (metadata.TimelineType.equals("List")) {
          // List timeline takes the slug from the second value and the owner's screen name from
          // the first.
          TwitterListTimeline twitterListTimeline = new TwitterListTimeline.Builder().slugWithOwnerScreenName(metadata.TimelineTypeValue2, metadata.TimelineTypeValue1).build();
          if (TwitterFragment.this.appContext.themeManager.isDarkTheme()) {
            adapter = new TweetTimelineListAdapter.Builder(TwitterFragment.this.getActivity()).setTimeline(twitterListTimeline).setViewStyle(com.twitter.sdk.android.tweetui.R.style.tw__TweetDarkStyle).setOnActionCallback(tweetCallback).build();
          } else {
            adapter = new TweetTimelineListAdapter.Builder(TwitterFragment.this.getActivity()).setTimeline(twitterListTimeline).setViewStyle(com.twitter.sdk.android.tweetui.R.style.tw__TweetLightStyle).setOnActionCallback(tweetCallback).build();
          } 
        } 
      } catch (Exception exception) {
        ErrorLogger.log(exception);
      } 
      return null;
    }

    @Override
    public void onPostExecute(Void result) {
      try {
        // The fragment may have been removed while the task ran, and then its views and resources
        // are left alone.
        if (!TwitterFragment.this.isAdded())
          return; 
        // A null adapter here means building failed or the type was unknown, so the user sees the
        // generic error instead of a list.
        if (adapter != null) {
          listView.setAdapter(adapter);
        } else {
          Toast.makeText(TwitterFragment.this.getActivity(), TwitterFragment.this.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        } 
        // The progress bar is hidden on both paths, but it stays visible if the fragment was
        // detached by the time the task ended.
        progressBar.setVisibility(View.GONE);
      } catch (Exception exception) {
        ErrorLogger.log(exception);
      } 
    }

    @Override
    public void onProgressUpdate(Void... params) {}
  }
}
