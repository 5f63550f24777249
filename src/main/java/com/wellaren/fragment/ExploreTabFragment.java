/*
 * Shows a swipeable pager of explore pages inside MainActivity and ties it to the activity's own
 * tab bar. The lifecycle order matters. onCreate caches the application context and host activity.
 * onViewCreated builds the parallel pageTitles/pageKeys lists from metadata flags and attaches the
 * adapter. onActivityCreated, which runs after the view exists, reads pageKeys to decide whether
 * the tab bar shows, then colors the action bar title and back arrow. onDestroy undoes the
 * activity-level changes, and the inner adapter turns each page key into a child fragment.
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
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.wellaren.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.google.android.material.tabs.TabLayout;

import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public class ExploreTabFragment extends Fragment {
    // region *** Fields ***

    public ApplicationContext applicationContext;
    public MainActivity mainActivity;

    public ViewPagerAdapter pagerAdapter;
    public TabLayout tabLayout;
    public RtlViewPager viewPager;

    /**
     * Parallel to pageKeys: the same index describes the same page. Both lists are null until
     * onViewCreated fills them, so onActivityCreated depends on running after it.
     */
    public List<String> pageTitles;
    public List<String> pageKeys;

    // endregion

    // region *** Constructors ***
    public ExploreTabFragment() {
    }

    // endregion

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // show the tab bar only when there are two or more pages
        if (pageKeys.size() >= 2) {
            mainActivity.setTabBarVisibility(View.VISIBLE, View.GONE);
        } else {
            mainActivity.setTabBarVisibility(View.GONE, View.GONE);
        }
        mainActivity.setExtraViewVisibility(View.GONE);

        // top-left back
        mainActivity.showBackButton();

        // Get title
        SpannableString s = new SpannableString(this.getResources().getString(R.string.explore_channels));
        // The whole title, from 0 to its length, takes the contrast color of the theme's action
        // bar background, parsed from its color string, so the text stays readable on that
        // background.
        s.setSpan(new ForegroundColorSpan(
                ColorUtils.getContrastColor(Color.parseColor(applicationContext
                        .themeManager.getTheme().ActionBarBgColor))), 0,
                s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Assumes the host activity has a support action bar; the title and home indicator are set
        // on it directly.
        ActionBar actionBar = mainActivity.getSupportActionBar();
        actionBar.setTitle(s);

        // Set color
        if (ColorUtils.getContrastColor(applicationContext.themeManager.getTheme()
                .ActionBarBgColor) == Color.WHITE) {
            // The mirrored _rtl arrow is used only on API 17 (JELLY_BEAN_MR1) and up, and only
            // when applicationContext reports right-to-left. The outer test picks the dark or
            // light arrow by the same contrast check used for the title.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && applicationContext.isRtl() == true) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp_rtl);
            } else {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && applicationContext.isRtl() == true) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp_rtl);
            } else {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both casts assume the app's Application is ApplicationContext and the host is
        // MainActivity. Otherwise they throw ClassCastException before any other callback can use
        // these fields.
        applicationContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_explore_tab, null);
    }

    @Override
    public void onDestroy() {
        // Restores the activity-wide state this screen changed: it calls setEnabled(true) on
        // signalRService, restores the tab bar and title, and resets the stored explore channel id
        // to -1L. It runs before super.onDestroy.
        applicationContext.signalRService.setEnabled(true);
        mainActivity.restoreTabBar();
        applicationContext.databaseManager.setExploreChannelId(-1L);
        mainActivity.restoreTitle();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables this fragment's options menu each time it resumes.
        setMenuVisibility(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            getArguments();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        // The TabLayout is looked up in the activity's view tree, not this fragment's layout, so
        // the tab strip is shared with MainActivity.
        tabLayout = getActivity().findViewById(R.id.tabs);
        pageTitles = new ArrayList<String>();
        pageKeys = new ArrayList<String>();

        // Fixed page order: "Channel" first if the explore feed is allowed, then "Tab" if tab
        // modules exist and the explore tab is allowed. For example, with only the feed allowed
        // there is one page, so size 1 < 2 and onActivityCreated hides the tab bar. With both
        // flags false there are zero pages.
        if (applicationContext.metadata.MetadataSetting.IsAllowExploreFeed == true) {
            pageTitles.add(getString(R.string.channels));
            pageKeys.add("Channel");
        }
        if (applicationContext.hasTabModules() && applicationContext.metadata.MetadataSetting.IsAllowExploreTab) {
            pageTitles.add(getString(R.string.Tab));
            pageKeys.add("Tab");
        }

        // Set up the ViewPager with the sections adapter.
        viewPager = view.findViewById(R.id.container);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        // A limit of 5 exceeds the two pages this screen can have, so every page stays created
        // while swiping.
        viewPager.setOffscreenPageLimit(5);
        // Child fragment manager ties the pages to this fragment's lifecycle. With this behavior,
        // only the visible page reaches RESUMED and the others stop at STARTED.
        pagerAdapter = new ViewPagerAdapter(getChildFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        viewPager.setAdapter(pagerAdapter);
        viewPager
                .addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int pos) {
                        // Guards against a page change arriving after the fragment is detached or
                        // under a different activity.
                        if (getActivity() != null
                                && getActivity() instanceof MainActivity) {
                            MainActivity mainActivity = (MainActivity) getActivity();
                            // On every page switch, clears the activity's current list fragment,
                            // shows the media manager and rebuilds the options menu for the new
                            // page.
                            mainActivity.setCurrentListFragment(null);
                            applicationContext.mediaManager.show();
                            mainActivity.supportInvalidateOptionsMenu();
                        }
                    }
                });

        // Set title tab
        int pageMarginPixels = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                        .getDisplayMetrics());
        // 4dp converted to pixels for the current density; for example, density 2.0 gives 8px
        // between pages.
        viewPager.setPageMargin(pageMarginPixels);
        // Must follow setAdapter: tabs are created from the adapter's count and getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to one of
     * the sections/tabs/pages.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public int getCount() {
            // pageTitles and pageKeys always grow together, so either size gives the page count.
            return pageTitles.size();
        }

        @Override
        public Fragment getItem(int position) {
            // "Tab" gets ExploreChannelTabFragment with empty arguments. Any other key ("Channel"
            // here) gets ExploreChannelFragment with "Query" copied from this fragment's
            // arguments. That branch needs getArguments() to be non-null.
            if (pageKeys.get(position).equals("Tab")) {
                ExploreChannelTabFragment fragment = new ExploreChannelTabFragment();
                Bundle args = new Bundle();
                fragment.setArguments(args);
                // Retained across configuration changes. FragmentPagerAdapter calls getItem only
                // when no fragment for that position already exists in the child manager.
                fragment.setRetainInstance(true);
                return fragment;
            } else {
                ExploreChannelFragment fragment = new ExploreChannelFragment();
                Bundle args = new Bundle();
                args.putString("Query", getArguments().getString("Query"));
                fragment.setArguments(args);
                fragment.setRetainInstance(true);
                return fragment;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles.get(position);
        }

    }
}
