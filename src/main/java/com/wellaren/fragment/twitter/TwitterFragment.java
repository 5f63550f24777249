package com.wellaren.fragment.twitter;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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

/**
 * List screen for one Twitter timeline module, whose type and values come from the module's
 * metadata.
 */
public class TwitterFragment extends ListFragment implements ObservableScrollViewCallbacks {
  public MainActivity activity;

  public TweetTimelineListAdapter adapter;

  public ApplicationContext appContext;

  public TextView emptyView;

  public ObservableListView listView;

  public long moduleId;

  public Module module;

  public MetadataModuleTwitter metadata;

  public ProgressBar progressBar;

  public Callback<Tweet> tweetCallback;

  public static ObservableListView getListViewOf(TwitterFragment fragment) {
    return fragment.listView;
  }

  public static TextView getEmptyViewOf(TwitterFragment fragment) {
    return fragment.emptyView;
  }

  public static TweetTimelineListAdapter getAdapterOf(TwitterFragment fragment) {
    return fragment.adapter;
  }

  public static TweetTimelineListAdapter setAdapterOf(TwitterFragment fragment, TweetTimelineListAdapter adapter) {
    fragment.adapter = adapter;
    return adapter;
  }

  public static MetadataModuleTwitter getMetadataOf(TwitterFragment fragment) {
    return fragment.metadata;
  }

  public static Callback getTweetCallbackOf(TwitterFragment fragment) {
    return fragment.tweetCallback;
  }

  public static ProgressBar getProgressBarOf(TwitterFragment fragment) {
    return fragment.progressBar;
  }

  @Override
  public void onCreate(Bundle paramBundle) {
    super.onCreate(paramBundle);
    this.activity = (MainActivity)getActivity();
    this.appContext = (ApplicationContext)getActivity().getApplicationContext();
    // Shared callback for tweet actions: a failure swaps the list for the empty view, a success
    // swaps it back.
    this.tweetCallback = new Callback<Tweet>() {
        @Override
        public void failure(TwitterException param1TwitterException) {
          // Visibility values 8 and 0 are View.GONE and View.VISIBLE.
          TwitterFragment.getListViewOf(TwitterFragment.this).setVisibility(8);
          TwitterFragment.getEmptyViewOf(TwitterFragment.this).setVisibility(0);
        }

        @Override
        public void success(com.twitter.sdk.android.core.Result<Tweet> param1Result) {
          TwitterFragment.getListViewOf(TwitterFragment.this).setVisibility(0);
          TwitterFragment.getEmptyViewOf(TwitterFragment.this).setVisibility(8);
        }
      };
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.twitter, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
    return paramLayoutInflater.inflate(R.layout.fragment_twitter, null);
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    // Manual refresh from the menu; adapter is null until the load task builds it, so there is
    // nothing to refresh before loading ends or after a failed load.
    if (item.getItemId() == R.id.menu_refresh && this.adapter != null) {
      this.adapter.refresh(new Callback<TimelineResult<Tweet>>() {
          @Override
          public void failure(TwitterException param1TwitterException) {
            TwitterFragment.getListViewOf(TwitterFragment.this).setVisibility(8);
            TwitterFragment.getEmptyViewOf(TwitterFragment.this).setVisibility(0);
          }

          @Override
          public void success(com.twitter.sdk.android.core.Result<TimelineResult<Tweet>> param1Result) {
            TwitterFragment.getListViewOf(TwitterFragment.this).setVisibility(0);
            TwitterFragment.getEmptyViewOf(TwitterFragment.this).setVisibility(8);
          }
        });
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onActivityCreated(Bundle paramBundle) {
    super.onActivityCreated(paramBundle);
    // Tab and bottom bars are hidden for this screen; the action bar is reset only when not hosted
    // inside the home tabs.
    this.activity.setTabBarVisibility(8, 8);
    this.activity.setBottomViewVisibility(8);
    if (!(getParentFragment() instanceof HomeTabFragment))
      this.activity.resetToolbar(); 
  }

  /**
   * Toolbar and overlay are toggled together, and only when the toolbar state actually changes.
   */
  @Override
  public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    // Hide the toolbar while scrolling up, show it again when scrolling down
    if (scrollState == ScrollState.UP) {
      if (this.activity.isToolbarVisible()) {
        this.activity.hideToolbar(null);
        this.appContext.mediaManager.hide();
      }
    } else if (scrollState == ScrollState.DOWN && !this.activity.isToolbarVisible()) {
      this.activity.showToolbar(null);
      this.appContext.mediaManager.show();
    }
  }

  @Override
  public void onViewCreated(View paramView, Bundle paramBundle) {
    super.onViewCreated(paramView, paramBundle);
    // Any failure during setup is logged and the view is left partly set up instead of crashing.
    try {
      this.moduleId = getArguments().getLong("ModuleId");
      this.module = this.appContext.databaseManager.getModule(this.moduleId);
      ActionBar actionBar = this.activity.getSupportActionBar();
      SpannableString spannableString = new SpannableString(ModuleNames.getDisplayName(this.appContext, this.module.getName()));
      // Title colour contrasts with the theme's action bar background; span flag 33 is
      // SPAN_EXCLUSIVE_EXCLUSIVE across the whole title.
      spannableString.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(this.appContext.themeManager.getTheme().ActionBarBgColor))), 0, spannableString.length(), 33);
      actionBar.setTitle(spannableString);
      this.metadata = this.appContext.metadata.getTwitterMetadata(this.module.getGuid());
      MultiSwipeRefreshLayout multiSwipeRefreshLayout = (MultiSwipeRefreshLayout)getView().findViewById(R.id.swipe_refresh_layout);
      this.progressBar = (ProgressBar)getView().findViewById(R.id.progressBar);
      this.emptyView = (TextView)getView().findViewById(R.id.empty);
      this.listView = (ObservableListView)getView().findViewById(android.R.id.list);
      this.listView.setScrollViewCallbacks(this);
      this.listView.setVerticalFadingEdgeEnabled(false);
      (new TimelineLoadTask()).execute(new Void[0]);
      // Spacer header so the first item is not hidden under the action bar
      View view = new View(getActivity());
      // Header is the action bar height plus 2 dp, e.g. 56 px + 4 px at density 2 gives 60 px, so
      // the first tweet starts below the overlaid bar.
      AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(-1, getActionBarHeight() + DensityUtils.dpToPx(this.appContext, 2.0F));
      view.setLayoutParams(layoutParams);
      view.setMinimumHeight(getActionBarHeight());
      // Clickable header keeps taps on the spacer from reaching views underneath.
      view.setClickable(true);
      this.listView.addHeaderView(view);
      this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> param1AdapterView, View param1View, int param1Int, long param1Long) {
              Toast.makeText(TwitterFragment.this.getActivity(), "Click", Toast.LENGTH_LONG).show();
            }
          });
      multiSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
              // Without an adapter (still loading, or the load failed) there is nothing to refresh.
              if (TwitterFragment.getAdapterOf(TwitterFragment.this) == null) {
                multiSwipeRefreshLayout.setRefreshing(false);
                return;
              }
              multiSwipeRefreshLayout.setRefreshing(true);
              TwitterFragment.getAdapterOf(TwitterFragment.this).refresh(new Callback<TimelineResult<Tweet>>() {
                    @Override
                    public void failure(TwitterException param2TwitterException) {
                      multiSwipeRefreshLayout.setRefreshing(false);
                      TwitterFragment.getListViewOf(TwitterFragment.this).setVisibility(8);
                      TwitterFragment.getEmptyViewOf(TwitterFragment.this).setVisibility(0);
                    }

                    @Override
                    public void success(com.twitter.sdk.android.core.Result<TimelineResult<Tweet>> param2Result) {
                      multiSwipeRefreshLayout.setRefreshing(false);
                      TwitterFragment.getListViewOf(TwitterFragment.this).setVisibility(0);
                      TwitterFragment.getEmptyViewOf(TwitterFragment.this).setVisibility(8);
                    }
                  });
            }
          });
      multiSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
          android.R.color.holo_orange_light, android.R.color.holo_green_light);
      int i = getResources().getDimensionPixelSize(R.dimen.global_padding_xlarge);
      int j = getResources().getDimensionPixelSize(R.dimen.global_padding_large);
      int k = getActionBarHeight();
      // The spinner's start and end offsets are both shifted down by the action bar height, so it
      // appears below the overlaid bar.
      multiSwipeRefreshLayout.setProgressViewOffset(false, i + k, k + j);
      // Both the list and the empty view can start a swipe refresh, so refreshing still works when
      // the list is hidden.
      multiSwipeRefreshLayout.setSwipeableChildren(android.R.id.list, R.id.empty);
    } catch (Exception exception) {
      ErrorLogger.log(exception);
    } 
  }

  /**
   * Returns the theme's action bar size in pixels, or -1 when the attribute is not set.
   */
  public int getActionBarHeight() {
    TypedValue typedValue = new TypedValue();
    int[] arrayOfInt = new int[1];
    arrayOfInt[0] = R.attr.actionBarSize;
    TypedArray typedArray = getActivity().obtainStyledAttributes(typedValue.data, arrayOfInt);
    int i = typedArray.getDimensionPixelSize(0, -1);
    typedArray.recycle();
    return i;
  }

  @Override
  public void onDownMotionEvent() {}

  @Override
  public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {}

  /**
   * Builds the timeline adapter off the main thread and attaches it to the list afterwards.
   */
  public class TimelineLoadTask extends AsyncTask<Void, Void, Void> {
    @Override
    public void onPreExecute() {
      TwitterFragment.getProgressBarOf(TwitterFragment.this).setVisibility(0);
    }

    @Override
    public Void doInBackground(Void... param1VarArgs) {
      try {
        TwitterAuthConfig twitterAuthConfig = new TwitterAuthConfig(TwitterFragment.getMetadataOf(TwitterFragment.this).ConsumerKey, TwitterFragment.getMetadataOf(TwitterFragment.this).ConsumerSecret);
        TwitterConfig twitterConfig = new TwitterConfig.Builder(TwitterFragment.this.appContext).logger(new DefaultLogger(6)).twitterAuthConfig(twitterAuthConfig).debug(false).build();
        // The Twitter SDK is initialised with the module's own consumer key and secret on every
        // load.
        Twitter.initialize(twitterConfig);
        // Timeline type picks the source: User and Search use the first value, Collection parses
        // it as a long id, and List uses the second value as slug with the first as owner.
        if (TwitterFragment.getMetadataOf(TwitterFragment.this).TimelineType.equals("User")) {
          UserTimeline userTimeline = (new UserTimeline.Builder()).screenName(TwitterFragment.getMetadataOf(TwitterFragment.this).TimelineTypeValue1).maxItemsPerRequest(200).build();
          if (TwitterFragment.this.appContext.themeManager.isDarkTheme()) {
            TwitterFragment twitterFragment = TwitterFragment.this;
            TwitterFragment.setAdapterOf(twitterFragment, (new TweetTimelineListAdapter.Builder(TwitterFragment.this.getActivity())).setTimeline(userTimeline).setViewStyle(com.twitter.sdk.android.tweetui.R.style.tw__TweetDarkStyle).setOnActionCallback(TwitterFragment.getTweetCallbackOf(TwitterFragment.this)).build());
          } else {
            TwitterFragment twitterFragment = TwitterFragment.this;
            TwitterFragment.setAdapterOf(twitterFragment, (new TweetTimelineListAdapter.Builder(TwitterFragment.this.getActivity())).setTimeline(userTimeline).setViewStyle(com.twitter.sdk.android.tweetui.R.style.tw__TweetLightStyle).setOnActionCallback(TwitterFragment.getTweetCallbackOf(TwitterFragment.this)).build());
          } 
        } else if (TwitterFragment.getMetadataOf(TwitterFragment.this).TimelineType.equals("Search")) {
          SearchTimeline searchTimeline = (new SearchTimeline.Builder()).query(TwitterFragment.getMetadataOf(TwitterFragment.this).TimelineTypeValue1).build();
          if (TwitterFragment.this.appContext.themeManager.isDarkTheme()) {
            TwitterFragment twitterFragment = TwitterFragment.this;
            TwitterFragment.setAdapterOf(twitterFragment, (new TweetTimelineListAdapter.Builder(TwitterFragment.this.getActivity())).setTimeline(searchTimeline).setViewStyle(com.twitter.sdk.android.tweetui.R.style.tw__TweetDarkStyle).setOnActionCallback(TwitterFragment.getTweetCallbackOf(TwitterFragment.this)).build());
          } else {
            TwitterFragment twitterFragment = TwitterFragment.this;
            TwitterFragment.setAdapterOf(twitterFragment, (new TweetTimelineListAdapter.Builder(TwitterFragment.this.getActivity())).setTimeline(searchTimeline).setViewStyle(com.twitter.sdk.android.tweetui.R.style.tw__TweetLightStyle).setOnActionCallback(TwitterFragment.getTweetCallbackOf(TwitterFragment.this)).build());
          } 
        } else if (TwitterFragment.getMetadataOf(TwitterFragment.this).TimelineType.equals("Collection")) {
          // A non-numeric collection id throws here and is caught below, leaving the adapter null.
          CollectionTimeline collectionTimeline = (new CollectionTimeline.Builder()).id(Long.parseLong(TwitterFragment.getMetadataOf(TwitterFragment.this).TimelineTypeValue1)).build();
          if (TwitterFragment.this.appContext.themeManager.isDarkTheme()) {
            TwitterFragment twitterFragment = TwitterFragment.this;
            TwitterFragment.setAdapterOf(twitterFragment, (new TweetTimelineListAdapter.Builder(TwitterFragment.this.getActivity())).setTimeline(collectionTimeline).setViewStyle(com.twitter.sdk.android.tweetui.R.style.tw__TweetDarkStyle).setOnActionCallback(TwitterFragment.getTweetCallbackOf(TwitterFragment.this)).build());
          } else {
            TwitterFragment twitterFragment = TwitterFragment.this;
            TwitterFragment.setAdapterOf(twitterFragment, (new TweetTimelineListAdapter.Builder(TwitterFragment.this.getActivity())).setTimeline(collectionTimeline).setViewStyle(com.twitter.sdk.android.tweetui.R.style.tw__TweetLightStyle).setOnActionCallback(TwitterFragment.getTweetCallbackOf(TwitterFragment.this)).build());
          } 
        } else if (TwitterFragment.getMetadataOf(TwitterFragment.this).TimelineType.equals("List")) {
          TwitterListTimeline twitterListTimeline = (new TwitterListTimeline.Builder()).slugWithOwnerScreenName(TwitterFragment.getMetadataOf(TwitterFragment.this).TimelineTypeValue2, TwitterFragment.getMetadataOf(TwitterFragment.this).TimelineTypeValue1).build();
          if (TwitterFragment.this.appContext.themeManager.isDarkTheme()) {
            TwitterFragment twitterFragment = TwitterFragment.this;
            TwitterFragment.setAdapterOf(twitterFragment, (new TweetTimelineListAdapter.Builder(TwitterFragment.this.getActivity())).setTimeline(twitterListTimeline).setViewStyle(com.twitter.sdk.android.tweetui.R.style.tw__TweetDarkStyle).setOnActionCallback(TwitterFragment.getTweetCallbackOf(TwitterFragment.this)).build());
          } else {
            TwitterFragment twitterFragment = TwitterFragment.this;
            TwitterFragment.setAdapterOf(twitterFragment, (new TweetTimelineListAdapter.Builder(TwitterFragment.this.getActivity())).setTimeline(twitterListTimeline).setViewStyle(com.twitter.sdk.android.tweetui.R.style.tw__TweetLightStyle).setOnActionCallback(TwitterFragment.getTweetCallbackOf(TwitterFragment.this)).build());
          } 
        } 
      } catch (Exception exception) {
        ErrorLogger.log(exception);
      } 
      return null;
    }

    @Override
    public void onPostExecute(Void param1Void) {
      try {
        // The fragment may have been removed while loading, so the views are not touched then.
        if (!TwitterFragment.this.isAdded())
          return; 
        if (TwitterFragment.getAdapterOf(TwitterFragment.this) != null) {
          TwitterFragment.getListViewOf(TwitterFragment.this).setAdapter(TwitterFragment.getAdapterOf(TwitterFragment.this));
        } else {
          Toast.makeText(TwitterFragment.this.getActivity(), TwitterFragment.this.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        } 
        // The progress bar is hidden whether the load succeeded or not.
        TwitterFragment.getProgressBarOf(TwitterFragment.this).setVisibility(8);
      } catch (Exception exception) {
        ErrorLogger.log(exception);
      } 
    }

    @Override
    public void onProgressUpdate(Void... param1VarArgs) {}
  }
}
