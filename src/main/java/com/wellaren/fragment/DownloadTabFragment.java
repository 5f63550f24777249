/*
 * Shows the download screen as swipeable tabs. There is a podcast tab when the metadata setting
 * allows podcast downloads, followed by a Local tab that is always added. onCreate takes the
 * application context, the hosting MainActivity and the module id from the arguments.
 * onActivityCreated then styles the action bar title and back arrow, and onViewCreated builds the
 * parallel titles and tabKeys lists, attaches the pager adapter and binds the activity's tab strip
 * to the pager. The adapter reads both lists by position, so they must keep the same length and
 * order.
 */
package com.wellaren.fragment;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.view.observablescrollview.ObservableScrollViewCallbacks;
import com.wellaren.view.observablescrollview.ScrollState;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.google.android.material.tabs.TabLayout;
import com.wellaren.R;

import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public class DownloadTabFragment extends Fragment implements ObservableScrollViewCallbacks {

    /**
     * Set in onCreate and used by every later callback, so those callbacks assume onCreate has
     * already run with a MainActivity host.
     */
    public ApplicationContext appContext;
    public MainActivity mainActivity;

    public TabLayout tabLayout;
    public RtlViewPager viewPager;
    public ViewPagerAdapter pagerAdapter;
    /**
     * Filled together with tabKeys in onViewCreated, so index i holds a tab's label and its key.
     * getCount sizes the pager from titles while getItem reads tabKeys, so adding to one list
     * without the other shifts tabs or throws IndexOutOfBoundsException.
     */
    public List<String> titles;
    public List<String> tabKeys;
    /**
     * Read from the "ModuleId" argument in onCreate and passed unchanged to each non-local tab
     * fragment.
     */
    public Long moduleId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_download_tab, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The tab bar lives in the activity layout, not in this fragment, so it is made visible
        // here and again in onResume.
        mainActivity.setTabBarVisibility(View.VISIBLE, View.GONE);
        mainActivity.setBottomViewVisibility(View.GONE);
        mainActivity.resetToolbar();
        SpannableString s = new SpannableString(this.getResources().getString(R.string.download));
        // The title colour is the contrast colour of the theme's action bar background, so the
        // text stays readable on both light and dark bars.
        s.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor))), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        final ActionBar actionBar = mainActivity.getSupportActionBar();
        actionBar.setTitle(s);
        // Black text means a light bar, which takes the black arrow.
        if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.BLACK) {
            // Flipped arrows are used only when the app is right-to-left and the platform is API
            // 17 or later, the level that added layout direction support.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && appContext.isRtl()) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp_flip);
            } else {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && appContext.isRtl()) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp_flip);
            } else {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity must be non-null here, and the casts throw if the host is not a MainActivity
        // or the application object is not an ApplicationContext.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        // getLong returns 0 when the "ModuleId" key is absent, but the call throws if getArguments
        // itself is null, so the fragment must always be created with arguments.
        moduleId = getArguments().getLong("ModuleId");
        appContext.analytics.trackScreen("Download");
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setMenuVisibility(true);
        mainActivity.setBottomViewVisibility(View.GONE);
        mainActivity.setTabBarVisibility(View.VISIBLE, View.GONE);
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Scrolling up hides the toolbar and the media controls together, and scrolling down shows
        // both again; any other state leaves them as they are.
        if (scrollState == ScrollState.UP) {
            mainActivity.hideToolbar(null);
            appContext.mediaManager.hide();
        } else if (scrollState == ScrollState.DOWN) {
            mainActivity.showToolbar(null);
            appContext.mediaManager.show();
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            this.getArguments();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        // The tab strip belongs to the activity layout, so it is looked up through getActivity
        // rather than through this fragment's view.
        tabLayout = getActivity().findViewById(R.id.tabs);

        titles = new ArrayList<String>();
        tabKeys = new ArrayList<String>();

        // When podcast downloads are allowed, the podcast tab takes position 0 and Local moves to
        // position 1; otherwise Local is the only tab.
        if (appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            titles.add(getString(R.string.podcast));
            tabKeys.add("Exo");
            mainActivity.setExtraViewVisibility(View.GONE);
        }

        titles.add(getString(R.string.local));
        tabKeys.add("Local");

        viewPager = view.findViewById(R.id.view_pager);
        // A limit of 5 exceeds the two tabs this screen can have, so no loaded tab is ever far
        // enough away to be torn down.
        viewPager.setOffscreenPageLimit(5);
        // The child fragment manager ties the tab fragments to this fragment's lifecycle, and this
        // behavior resumes only the visible tab while the others stay started.
        pagerAdapter = new ViewPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            // Selecting a tab restores the toolbar and media controls that an upward scroll may
            // have hidden, then rebuilds the options menu for the new page. The checks skip all of
            // this when the fragment is no longer attached to a MainActivity.
            public void onPageSelected(int position) {
                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    final MainActivity mainActivity = (MainActivity)getActivity();
                    mainActivity.showToolbar(null);
                    appContext.mediaManager.show();
                    mainActivity.supportInvalidateOptionsMenu();
                }
            }
        });

        // Converts 4 dp to pixels for the screen density; for example, a density of 2.0 gives 8 px
        // between pages.
        int marginPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        viewPager.setPageMargin(marginPixels);
        // Runs after setAdapter, so the tab strip builds its tabs from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

    }

    /**
     * FragmentPagerAdapter calls getItem only the first time a position is shown. After that it
     * reuses the fragment it finds by tag in the child fragment manager.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {
        public ViewPagerAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {

            // Any key other than "Local" falls through to the ExoPlayer downloads, which receive
            // this screen's module id.
            if (tabKeys.get(position).equals("Local")) {
                DownloadLocalFragment fragment = new DownloadLocalFragment();
                // Keeps the tab fragment instance across configuration changes instead of
                // recreating it.
                fragment.setRetainInstance(true);
                return fragment;
            } else {
                DownloadExoFragment fragment = new DownloadExoFragment();
                Bundle bundle = new Bundle();
                bundle.putString("DisplayType", "Download");
                bundle.putLong("ModuleId", moduleId);
                bundle.putBoolean("HideTabStrip", false);

                fragment.setArguments(bundle);
                fragment.setRetainInstance(true);
                return fragment;
            }
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getCount() {
            return titles.size();
        }
    }
}
