/*
 * Shows one forum module as tabbed pages and slides the activity toolbar up and down with vertical
 * drags. After the view is created, the forum record is looked up by module id. Once the activity
 * is ready, a ForumLoadTask loads the forum off the main thread, builds a ViewPagerAdapter whose
 * pages depend on the forum's features and sign-in state, and binds it to the pager and the
 * activity's tab bar. The touch listener and the header methods share the touchLayout translation,
 * which stays between minus the toolbar height and zero, and they move the toolbar with it. The
 * adapter field lives as long as the fragment instance, so a later onActivityCreated reattaches it
 * instead of loading again.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.DepthPageTransformer;
import com.wellaren.view.observablescrollview.ObservableScrollViewCallbacks;
import com.wellaren.view.observablescrollview.ScrollState;
import com.wellaren.view.observablescrollview.ScrollUtils;
import com.wellaren.view.observablescrollview.Scrollable;
import com.wellaren.view.observablescrollview.TouchInterceptionFrameLayout;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.google.android.material.tabs.TabLayout;
import com.wellaren.R;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import app.core.model.forum.ForumModule;
import app.core.helper.BackgroundTask;
import app.core.helper.ModuleNames;
import app.core.model.forum.DisplayMode;
import app.core.helper.ForumApi;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;

public class ForumTabFragment extends Fragment implements ObservableScrollViewCallbacks {
    public com.wellaren.data.Module module;
    public TouchInterceptionFrameLayout touchLayout;
    public ApplicationContext appContext;
    public MainActivity mainActivity;
    public Scrollable scrollable;
    public RelativeLayout rootLayout;
    public RtlViewPager viewPager;
    public TabLayout tabLayout;
    public ViewPagerAdapter adapter;
    public TextView emptyView;
    /**
     * Read from the "ModuleId" argument in onViewCreated and used to fetch the forum, the database
     * module, the saved page preference and every page's arguments.
     */
    public long moduleId;
    public ForumLoadTask loadTask;
    /**
     * Taken from forumApi in onViewCreated; the load task reads its url and key, and the adapter
     * reads its features, sign-in state and user.
     */
    public ForumModule forumData;

    /**
     * Pixels a finger must travel before a horizontal move counts as a pager swipe rather than a
     * toolbar drag.
     */
    public int touchSlop;
    /**
     * True while the current gesture is being used to move the header; once set, later moves are
     * kept even if they turn horizontal.
     */
    public boolean interceptingScroll;
    /**
     * Direction recorded by the last intercepted move; the up/cancel handler passes it to
     * adjustToScrollState, so it persists between gestures.
     */
    public ScrollState scrollState;

    /**
     * Runs loadForum in the background, then builds or hides the pager on the main thread; the
     * progress bar and tab bar are hidden for the length of the load.
     */
    public class ForumLoadTask extends BackgroundTask<Void, Void, ForumApi.Result<Void>> {

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            mainActivity.setTabBarVisibility(View.GONE, View.GONE);
            showProgress();
        }

        @Override
        public ForumApi.Result<Void> doInBackground(Void... params) {
            try {

                //Load data
                //
                final ForumApi.Result<Void> result = appContext.forumApi.loadForum(moduleId);

                //Save settings
                //
                if (result.success) {
                    // Settings are applied only after a successful load, and they come from
                    // forumData, the record fetched in onViewCreated.
                    String url = appContext.forumApi.getUrl(forumData);
                    String key = appContext.forumApi.getKey(forumData);

                    appContext.forumApi.applySettings(url, key);

                    appContext.forumApi.updateModule(moduleId);
                }

                return result;
            } catch (Exception e) {
                ErrorLogger.log(e);
                // onPostExecute treats null the same as an unsuccessful result: empty view plus
                // the generic error toast.
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumApi.Result<Void> result) {
            // The task can finish after the fragment has been removed; getString, getActivity and
            // getChildFragmentManager all need it attached, so the result is dropped.
            if (!isAdded())
                return;

            if (result != null && result.success) {
                // The child fragment manager ties the pages to this fragment, and
                // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the visible page.
                adapter = new ViewPagerAdapter(getChildFragmentManager(),
                        FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
                viewPager.setAdapter(adapter);
                tabLayout.setupWithViewPager(viewPager);

                if (adapter != null && adapter.getCount() != 0) {
                    emptyView.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                    mainActivity.setTabBarVisibility(View.VISIBLE, View.GONE);

                    // The saved index is looked up in the activity's private preferences under
                    // "MF_" plus the module id plus "_PAGE_SELECTED"; -1 means no value was
                    // stored.
                    int pageSelected = getActivity().getPreferences(Context.MODE_PRIVATE).getInt("MF_" + moduleId + "_PAGE_SELECTED", -1);
                    if (pageSelected == -1) {
                        // ACCOUNT and BROWSE are always the first two pages, so index 1 is Browse
                        // whatever else the forum supports.
                        viewPager.setCurrentItem(1); //Default Browse
                    } else {
                        if (viewPager.getCurrentItem() != pageSelected)
                            viewPager.setCurrentItem(pageSelected);
                    }
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.GONE);
                    mainActivity.setTabBarVisibility(View.GONE, View.GONE);
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
                mainActivity.setTabBarVisibility(View.GONE, View.GONE);
                String message;

                // The server's message is shown when present and non-empty; otherwise, including
                // when result is null, the generic load error string is used.
                if (result != null && result.message != null && result.message.length() > 0) {
                    message = result.message;
                } else {
                    message = getString(R.string.mf_load_error);
                }

                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }

            // Runs on both the success and failure paths, so the spinner never outlives the load.
            hideProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Keeps titles and pageKeys as parallel lists built once in the constructor; position n in
     * either list refers to the same page, and getItem dispatches on the key.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {
        public final ArrayList<String> titles = new ArrayList<String>();
        public final ArrayList<String> pageKeys = new ArrayList<String>();

        public ViewPagerAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);

            // Example: a signed-out forum without timeline gets ACCOUNT, BROWSE, MEMBERS,
            // STATISTICS (4 pages); a signed-in forum with timeline, participated and unread
            // support gets all 10 in the order added below.
            titles.add(getString(R.string.mf_account));
            pageKeys.add("ACCOUNT");

            titles.add(getString(R.string.mf_browse));
            pageKeys.add("BROWSE");

            // supportsTimeline is consulted only when features is not null; the other support
            // checks below have no such guard.
            if (forumData.features != null && forumData.supportsTimeline()) {
                titles.add(getString(R.string.mf_timeline));
                pageKeys.add("TIMELINE");
            }

            if (forumData.isSignedIn()) {
                titles.add(getString(R.string.mf_subscribed));
                pageKeys.add("SUBSCRIBED");
            }

            if (forumData.isSignedIn() && forumData.supportsParticipated()) {
                titles.add(getString(R.string.mf_participated));
                pageKeys.add("PARTICIPATED");
            }
            if (forumData.isSignedIn() && forumData.supportsUnread()) {
                titles.add(getString(R.string.mf_unread));
                pageKeys.add("UNREAD");
            }
            // MESSAGES and CONVERSATIONS are added as a pair, so a signed-in user always gets
            // both.
            if (forumData.isSignedIn()) {
                titles.add(getString(R.string.mf_messages));
                pageKeys.add("MESSAGES");
                titles.add(getString(R.string.mf_conversations));
                pageKeys.add("CONVERSATIONS");
            }
            titles.add(getString(R.string.mf_members));
            pageKeys.add("MEMBERS");
            titles.add(getString(R.string.mf_statistics));
            pageKeys.add("STATISTICS");
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Bundle data;
            final String pageKey = pageKeys.get(position);

            if (pageKey.equals("ACCOUNT")) {
                fragment = new ForumAccountFragment();
                data = new Bundle();
                data.putLong("ARG_MODULE_ID", moduleId);
                fragment.setArguments(data);
                fragment.setRetainInstance(true);

            } else if (pageKey.equals("BROWSE")) {
                fragment = new ForumBrowseRootFragment();
                data = new Bundle();
                // BROWSE receives the id under "ModuleId", while every other page reads it from
                // "ARG_MODULE_ID".
                data.putLong("ModuleId", moduleId);
                fragment.setArguments(data);
                fragment.setRetainInstance(true);
            } else if (pageKey.equals("TIMELINE")) {
                fragment = new ForumTopicFragment();
                data = new Bundle();
                data.putLong("ARG_MODULE_ID", moduleId);
                data.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Timeline);
                fragment.setArguments(data);
                fragment.setRetainInstance(true);
            } else if (pageKey.equals("SUBSCRIBED")) {
                fragment = new ForumTopicRootFragment();
                data = new Bundle();
                data.putLong("ARG_MODULE_ID", moduleId);
                data.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Subscribed);
                fragment.setArguments(data);
                fragment.setRetainInstance(true);
            } else if (pageKey.equals("PARTICIPATED")) {
                fragment = new ForumTopicFragment();
                data = new Bundle();
                data.putLong("ARG_MODULE_ID", moduleId);
                data.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Participated);
                // forumData.user is read without a null check; this page is added only when
                // isSignedIn is true.
                data.putString("ARG_USER_NAME", forumData.user.userName);
                data.putString("ARG_USER_ID", forumData.user.userId);
                fragment.setArguments(data);
                fragment.setRetainInstance(true);
            } else if (pageKey.equals("UNREAD")) {
                fragment = new ForumTopicFragment();
                data = new Bundle();
                data.putLong("ARG_MODULE_ID", moduleId);
                data.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Unread);
                fragment.setArguments(data);
                fragment.setRetainInstance(true);
            } else {
                // MESSAGES, CONVERSATIONS, MEMBERS and STATISTICS: the pages that take just the module
                if (pageKey.equals("MESSAGES"))
                    fragment = new ForumMessageTabFragment();
                else if (pageKey.equals("CONVERSATIONS"))
                    fragment = new ForumConversationBoxFragment();
                else if (pageKey.equals("MEMBERS"))
                    fragment = new ForumPeopleFragment();
                else
                    fragment = new ForumStatisticsFragment();
                data = new Bundle();
                data.putLong("ARG_MODULE_ID", moduleId);
                fragment.setArguments(data);
                fragment.setRetainInstance(true);
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * Moves the toolbar and content together by vertical drags while leaving horizontal swipes to
     * the pager; the decision is made again for each move until a gesture is claimed.
     */
    public TouchInterceptionFrameLayout.TouchInterceptionListener touchListener = new TouchInterceptionFrameLayout.TouchInterceptionListener() {
        @Override
        public boolean shouldInterceptTouchEvent(MotionEvent ev, boolean moving, float diffX, float diffY) {
            // A mainly horizontal move beyond the touch slop is left to the pager
            if (!interceptingScroll && touchSlop < Math.abs(diffX) && Math.abs(diffY) < Math.abs(diffX)) {
                return false;
            }

            if (scrollable == null) {
                interceptingScroll = false;
                return false;
            }

            // currentScrollY is the layout's translation, from minus toolbarHeight (header fully
            // hidden) to 0 (fully shown).
            int toolbarHeight = getActivity().findViewById(R.id.toolbar).getHeight();
            int currentScrollY = (int) ViewHelper.getTranslationY(touchLayout);
            boolean scrollingUp = 0 < diffY;
            boolean scrollingDown = diffY < 0;
            // Example with a 56px toolbar: a translation of -20 with diffY +5 is intercepted as UP
            // because the header is partly hidden; the same translation with diffY -5 is
            // intercepted as DOWN because it has not reached -56.
            if (scrollingUp) {
                if (currentScrollY < 0) {
                    interceptingScroll = true;
                    scrollState = ScrollState.UP;
                    return true;
                }
            } else if (scrollingDown) {
                if (-toolbarHeight < currentScrollY) {
                    interceptingScroll = true;
                    scrollState = ScrollState.DOWN;
                    return true;
                }
            }

            // No room to move in the drag's direction (for example fully shown while dragging
            // downward), so the event goes to the child views.
            interceptingScroll = false;
            return false;
        }

        @Override
        public void onDownMotionEvent(MotionEvent ev) {
        }

        @Override
        public void onMoveMotionEvent(MotionEvent ev, float diffX, float diffY) {
            View toolbar = getActivity().findViewById(R.id.toolbar);
            float translationY = ScrollUtils.getFloat(ViewHelper.getTranslationY(touchLayout) + diffY, -toolbar.getHeight(), 0);
            ViewHelper.setTranslationY(touchLayout, translationY);
            ViewHelper.setTranslationY(toolbar, translationY);

            if (translationY < 0) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) touchLayout.getLayoutParams();
                // While shifted up, the content is made taller by the shift, 15 + content height
                // in the example, so no gap opens at the bottom.
                lp.height = (int) (-translationY + getContentHeight());
                touchLayout.requestLayout();
            }
        }

        @Override
        public void onUpOrCancelMotionEvent(MotionEvent ev) {
            // Clears the flag so the next gesture is judged afresh, then snaps the header to fully
            // shown or hidden.
            interceptingScroll = false;
            adjustToScrollState(scrollState);
        }
    };

    /**
     * Snaps a partly moved header to an end position. DOWN always shows it. UP hides it only when
     * the scrollable has scrolled at least one toolbar height, and shows it otherwise. Any other
     * state shows it only when it sits between the two ends.
     */
    public final void adjustToScrollState(ScrollState scrollState) {
        int toolbarHeight = getActivity().findViewById(R.id.toolbar).getHeight();
        if (scrollable == null) {
            return;
        }

        int currentScrollY = scrollable.getCurrentScrollY();
        if (scrollState == ScrollState.DOWN) {
            showHeader();
        } else if (scrollState == ScrollState.UP) {
            if (toolbarHeight <= currentScrollY) {
                hideHeader();
            } else {
                showHeader();
            }
        } else {
            if (!isHeaderShown() && !isHeaderHidden()) {
                showHeader();
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * Returns 0 when detached, so callers that add it to a height then grow the layout only by the
     * shift.
     */
    public int getContentHeight() {
        Activity activity = getActivity();
        if (activity == null) {
            return 0;
        }
        return activity.findViewById(android.R.id.content).getHeight();
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    /**
     * Exceptions, such as a null view before onCreateView, are logged rather than thrown.
     */
    public final void showProgress() {
        try {
            ProgressBar progressBar = getView().findViewById(R.id.progressbar);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void hideProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progressbar);
                progressBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void showHeader() {
        animateHeaderTo(0);
    }

    public final void hideHeader() {
        animateHeaderTo(-getActivity().findViewById(R.id.toolbar).getHeight());
    }

    /**
     * Exact float comparisons: mid-animation or mid-drag translations make both this and
     * isHeaderHidden false, which is the case adjustToScrollState checks.
     */
    public final boolean isHeaderShown() {
        return ViewHelper.getTranslationY(touchLayout) == 0;
    }

    public final boolean isHeaderHidden() {
        View view = getView();
        if (view == null) {
            return false;
        } else {
            View header = getActivity().findViewById(R.id.toolbar);
            return ViewHelper.getTranslationY(touchLayout) == -header.getHeight();
        }
    }

    /**
     * Animates from the current translation to y over 200 ms and does nothing if already there; 0
     * shows the header and minus the toolbar height hides it.
     */
    public final void animateHeaderTo(float y) {
        if (ViewHelper.getTranslationY(touchLayout) != y) {
            final ValueAnimator animator = ValueAnimator.ofFloat(ViewHelper.getTranslationY(touchLayout), y);
            animator.setDuration(200);

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Frames that come after the fragment has left its activity move nothing.
                    if (getActivity() == null)
                        return;
                    final float translationY = (Float) animation.getAnimatedValue();
                    View toolbar = getActivity().findViewById(R.id.toolbar);
                    ViewHelper.setTranslationY(touchLayout, translationY);
                    ViewHelper.setTranslationY(toolbar, translationY);

                    // Mirrors onMoveMotionEvent, growing the content by the shift each frame.
                    if (translationY < 0) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) touchLayout.getLayoutParams();
                        lp.height = (int) (-translationY + getContentHeight());
                        touchLayout.requestLayout();
                    }
                }
            });
            animator.start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These two fields are set here, before onViewCreated and onActivityCreated use them.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();

        // With the options menu disabled, onCreateOptionsMenu below is not called for this
        // fragment.
        setHasOptionsMenu(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_blank, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so root layout params from the XML are not applied.
        return inflater.inflate(R.layout.fragment_forumtab, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears any overlay on return, and hides it without the animation the false argument
        // requests.
        if (mainActivity.isOverlayShown()) {
            mainActivity.hideOverlay(null, false);
        }
        TextView toolbarTitle = getActivity().findViewById(R.id.appbar_title);
        // The app bar title view is shown only when the title mode preference equals 2.
        if (appContext.preferences.getTitleMode() == 2) {
            toolbarTitle.setVisibility(View.VISIBLE);
        } else {
            toolbarTitle.setVisibility(View.GONE);
        }

        String name = ModuleNames.getDisplayName(appContext, module.getName());
        mainActivity.setToolbarTitle(name);
        setMenuVisibility(true);

        // The toolbar is shown again on each resume unless the application asks to keep the action
        // bar hidden.
        if (!appContext.keepActionBarHidden)
            mainActivity.showToolbar(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // A missing arguments bundle or a failed lookup is only logged; moduleId then stays at
            // its previous value (0 on first use) and forumData may be null.
            moduleId = getArguments().getLong("ModuleId");
            forumData = appContext.forumApi.getForum(moduleId);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        touchSlop = ViewConfiguration.get(mainActivity).getScaledTouchSlop();
        touchLayout = view.findViewById(R.id.container);
        // Routes the container's touch events through touchListener so vertical drags move the
        // header.
        touchLayout.setScrollInterceptionListener(touchListener);

        module = appContext.databaseManager.getModule(moduleId);
        rootLayout = getActivity().findViewById(R.id.parallaxView);

        emptyView = view.findViewById(R.id.mf_emptyView);
        emptyView.setVisibility(View.GONE);

        TextView toolbarTitle = getActivity().findViewById(R.id.toolbar_title);
        toolbarTitle.setVisibility(View.GONE);
        tabLayout = getActivity().findViewById(R.id.tabs);

        viewPager = view.findViewById(R.id.viewpager);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        viewPager.setOffscreenPageLimit(0);
        viewPager.setVisibility(View.GONE);
        // Converts 4 dp to pixels, e.g. 8 px at a density of 2.0, for the gap between pages.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page changes can arrive after detachment; without an activity there is nothing
                // to update.
                if (getActivity() == null)
                    return;

                if (getActivity() instanceof MainActivity) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.setCurrentSelection(null);
                    appContext.mediaManager.show();
                    // Rebuilds the options menu so it matches the newly selected page.
                    activity.supportInvalidateOptionsMenu();
                }
            }

        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final MainActivity mainAct = (MainActivity) getActivity();

        // Set action bar title
        SpannableString title = new SpannableString(module.getName());
        // The title text colour is the contrast colour of the theme's action bar background.
        title.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor))), 0,
                title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(title);

        if (appContext.themeManager.isLightTheme()) {
            emptyView.setTextColor(getResources().getColor(R.color.white_theme_light_text));
        } else {
            emptyView.setTextColor(getResources().getColor(R.color.white_theme_dark_text));
        }

        // An up indicator is set only when fragments are on the back stack. A white contrast
        // colour picks the white icon for RTL or the light back arrow; otherwise the black RTL
        // icon or the dark arrow is used. The RTL icons are used only from API 17 on.
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && appContext.isRtl()) {
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_home_app_white);
                } else {
                    actionBar.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_holo_light);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && appContext.isRtl()) {
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_home_app_black);
                } else {
                    actionBar.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_holo_dark);
                }
            }
        }

        // Hides the tab bar until a pager with pages is bound, whether it comes from the new load
        // or from the retained adapter.
        mainAct.setTabBarVisibility(View.GONE, View.GONE);

        // A null adapter means no successful load in this fragment instance yet, so data is
        // fetched; otherwise the kept adapter is reused.
        if (adapter == null) { //Load data
            loadTask = new ForumLoadTask();
            loadTask.execute();
        } else { //Data already loaded
            // The adapter is rebound only when the current pager has none, as after the view was
            // recreated.
            if (viewPager.getAdapter() == null) {
                viewPager.setAdapter(adapter);
                tabLayout.setupWithViewPager(viewPager);

                if (adapter != null && adapter.getCount() != 0) {
                    emptyView.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                    mainAct.setTabBarVisibility(View.VISIBLE, View.GONE);

                    int pageSelected = getActivity().getPreferences(Context.MODE_PRIVATE).getInt("MF_" + moduleId + "_PAGE_SELECTED", -1);
                    if (pageSelected == -1) {
                        viewPager.setCurrentItem(1); //Default Browse
                    } else {
                        if (viewPager.getCurrentItem() != pageSelected)
                            viewPager.setCurrentItem(pageSelected);
                    }
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.GONE);
                }
            }
        }
    }
}
