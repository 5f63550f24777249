/*
 * Shows a three-tab pager for one forum user within one forum module: a profile page, the topics
 * the user started, and the topics the user replied in. onCreate caches the application context.
 * onViewCreated then reads the module id, user name and user id from the arguments, styles the tab
 * strip from the current theme's action bar color, and attaches a ViewPagerAdapter. The adapter
 * builds each page on request from those same three fields, so they must be set before the pager
 * asks for its first page. Selecting a tab invalidates the activity's options menu so it is
 * rebuilt for the new page.
 */
package com.wellaren.fragment.forum;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.wellaren.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.DepthPageTransformer;
import com.wellaren.view.PagerSlidingTabStrip;
import com.duolingo.open.rtlviewpager.RtlViewPager;

import app.core.model.forum.DisplayMode;
import app.core.util.ColorUtils;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;

public class ForumProfileTabFragment extends Fragment {

    public PagerSlidingTabStrip tabStrip;
    public long moduleId;
    public String userId;
    public String userName;
    public ViewPagerAdapter pagerAdapter;

    public RtlViewPager viewPager;
    public ApplicationContext appContext;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get appContext
        appContext = (ApplicationContext) this.getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means the layout's own root layout_ attributes are not
        // resolved against the container.
        return inflater.inflate(R.layout.forum_users_profile, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so this fragment's menu items are shown again.
        setMenuVisibility(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A missing arguments bundle throws inside this try. The error is only logged, the fields
        // keep their defaults (moduleId 0, names null), and the view setup below still runs.
        try {
            Bundle args = getArguments();
            moduleId = args.getLong("ARG_MODULE_ID");
            userName = args.getString("ARG_USER_NAME");
            userId = args.getString("ARG_USER_ID");

            appContext.forumApi.getForum(moduleId);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        tabStrip = view.findViewById(R.id.tab_strip);

        // This call is outside the try, so the theme's color string must be a form
        // Color.parseColor accepts, such as "#RRGGBB", or the view setup throws.
        tabStrip.setBackgroundColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor));

        tabStrip.setIndicatorColor(0xff96aa39);
        tabStrip.setIndicatorHeight(8);
        // The text color is the contrast color of the same background, so the tab labels stay
        // readable on light or dark action bars.
        tabStrip.setTextColor(ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor)));

        tabStrip.setUnderlineColor(Color.TRANSPARENT);
        tabStrip.setUnderlineHeight(0);
        tabStrip.setDividerColor(Color.TRANSPARENT);
        tabStrip.setDividerPadding(0);
        tabStrip.setTextSize(DensityUtils.dpToPx(appContext, 15));
        tabStrip.setAllCaps(false);

        viewPager = view.findViewById(R.id.pager);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        // ViewPager raises a limit below 1 to 1, so the neighbouring page is still kept alive.
        viewPager.setOffscreenPageLimit(0);

        pagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // 4 dp is converted to pixels and truncated; at density 2.0 this gives 8 px between pages.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                .getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);

        // Bind the tabs to the ViewPager
        tabStrip.setViewPager(viewPager);
        // The cast requires the host activity to be an AppCompatActivity; any other host throws
        // ClassCastException on the first page selection.
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }


    /**
     * getCount comes from the titles array, so there are three pages; titles and the branches in
     * getItem must be changed together.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * getString needs the fragment attached to a context, which holds because the adapter is
         * created in onViewCreated.
         */
        public final String[] titles = {getString(R.string.profile), getString(R.string.started_topics), getString(R.string.replies)};

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment for the position exists yet in the
         * child fragment manager, so a page keeps the arguments from its first creation. Position
         * 1 lists topics the user started and 2 topics they replied in; 0, and any other position,
         * gives the profile.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == 1) {
                Fragment fragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putString("ARG_USER_NAME", userName);
                args.putString("ARG_USER_ID", userId);
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.StartedBy);
                fragment.setArguments(args);
                fragment.setRetainInstance(true);

                return fragment;
            } else if (position == 2) {
                Fragment fragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putString("ARG_USER_NAME", userName);
                args.putString("ARG_USER_ID", userId);
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.RepliedBy);
                fragment.setArguments(args);
                fragment.setRetainInstance(true);

                return fragment;
            } else {
                Fragment fragment = new ForumProfileFragment();
                Bundle args = new Bundle();
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putString("ARG_USER_NAME", userName);
                args.putString("ARG_USER_ID", userId);
                fragment.setArguments(args);
                fragment.setRetainInstance(true);

                return fragment;
            }
        }
    }
}
