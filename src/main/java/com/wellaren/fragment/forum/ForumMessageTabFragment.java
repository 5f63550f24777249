/*
 * Shows one forum module's message boxes as swipeable tabs, each page a child
 * ForumMessageBoxFragment. onViewCreated reads the module id from the arguments, asks forumApi to
 * load that module, then styles and hides the tab strip and pager. onActivityCreated either
 * reattaches an adapter already held or starts LoadBoxesTask. The task fetches the boxes off the
 * main thread. It then either stores them and attaches a new ViewPagerAdapter, or shows the empty
 * view and a toast, and in both cases fades out the progress bar. The adapter reads the shared
 * boxes list, so boxes must be set before the adapter is attached.
 */
package com.wellaren.fragment.forum;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

import app.core.data.forum.MessageBox;
import app.core.helper.ForumApi;
import app.core.helper.BackgroundTask;
import app.core.util.ColorUtils;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;

import java.util.List;

public class ForumMessageTabFragment extends Fragment {
	public ApplicationContext applicationContext;
	public RtlViewPager viewPager;
	public ViewPagerAdapter adapter;
	public PagerSlidingTabStrip pagerTabStrip;
	public TextView emptyView;
	public long moduleId;

	/**
	 * Null until a load succeeds with at least one box; ViewPagerAdapter indexes straight into
	 * this list.
	 */
	public List<MessageBox> boxes;
	public LoadBoxesTask loadTask;

	/**
	 * Static accessors that LoadBoxesTask uses to reach this fragment's fields; each setter
	 * returns the value it just stored.
	 */
	public static List<MessageBox> getBoxes(ForumMessageTabFragment fragment) {
		return fragment.boxes;
	}

	public static List<MessageBox> setBoxes(ForumMessageTabFragment fragment, List<MessageBox> boxes) {
		fragment.boxes = boxes;
		return fragment.boxes;
	}

	public static long getModuleId(ForumMessageTabFragment fragment) {
		return fragment.moduleId;
	}

	public static ViewPagerAdapter getAdapter(ForumMessageTabFragment fragment) {
		return fragment.adapter;
	}

	public static ViewPagerAdapter setAdapter(ForumMessageTabFragment fragment, ViewPagerAdapter adapter) {
		fragment.adapter = adapter;
		return fragment.adapter;
	}

	public static RtlViewPager getViewPager(ForumMessageTabFragment fragment) {
		return fragment.viewPager;
	}

	public static PagerSlidingTabStrip getPagerTabStrip(ForumMessageTabFragment fragment) {
		return fragment.pagerTabStrip;
	}

	public static TextView getEmptyView(ForumMessageTabFragment fragment) {
		return fragment.emptyView;
	}

	/**
	 * Forwarders so the inner task can drive the progress bar through the outer instance.
	 */
	public static void startFadeOutProgressBar(final ForumMessageTabFragment fragment) {
		fragment.fadeOutProgressBar();
	}

	public static void showProgressBarFor(final ForumMessageTabFragment fragment) {
		fragment.showProgressBar();
	}

	public class ViewPagerAdapter extends FragmentPagerAdapter {

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return boxes.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Each page is a fresh ForumMessageBoxFragment given this module's id and the box id
			// at that position; for boxes [A, B], position 1 gets B's id.
			MessageBox box = boxes.get(position);
			Fragment fragment = new ForumMessageBoxFragment();
			Bundle args = new Bundle();
			args.putLong("ARG_MODULE_ID", moduleId);
			args.putString("ARG_BOX_ID", box.id);
			fragment.setArguments(args);
			// Keeps the child page instance across configuration changes instead of rebuilding it.
			fragment.setRetainInstance(true);
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return boxes.get(position).title;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onViewCreated, so applicationContext is set before the view setup
		// below uses it.
		applicationContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_message_tab, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Get the arguments bundle
		try {
			Bundle bundle = getArguments();
			moduleId = bundle.getLong("ARG_MODULE_ID");
			bundle.getString("ARG_USER_NAME");
			bundle.getString("ARG_USER_ID");

			applicationContext.forumApi.loadModule(moduleId);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}

		// emptyview
		emptyView = view.findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		// pager strip
		pagerTabStrip = view.findViewById(R.id.pager_strip);
		// The background comes from the theme's action bar colour, and the text colour is derived
		// from that same colour so tab labels contrast with it.
		pagerTabStrip.setBackgroundColor(Color.parseColor(applicationContext.themeManager.getTheme().ActionBarBgColor));
		pagerTabStrip.setIndicatorColor(0xFF96AA39);
		pagerTabStrip.setIndicatorHeight(8);
		pagerTabStrip.setTextColor(ColorUtils.getContrastColor(Color.parseColor(applicationContext.themeManager.getTheme().ActionBarBgColor)));
		pagerTabStrip.setUnderlineColor(Color.TRANSPARENT);
		pagerTabStrip.setUnderlineHeight(0);
		pagerTabStrip.setDividerColor(Color.TRANSPARENT);
		pagerTabStrip.setDividerPadding(0);
		// 15 dp converted to pixels so the label size scales with screen density.
		pagerTabStrip.setTextSize(DensityUtils.dpToPx(applicationContext, 15.0F));
		pagerTabStrip.setAllCaps(false);
		// The strip and pager both start hidden; only a load with boxes, or reattaching an adapter
		// with pages, makes them visible.
		pagerTabStrip.setVisibility(View.GONE);

		viewPager = view.findViewById(R.id.pager);
		viewPager.setPageTransformer(true, new DepthPageTransformer());
		viewPager.setOffscreenPageLimit(0);
		viewPager.setVisibility(View.GONE);

		// 4 dp in pixels; at density 2.0 this is 8, and the cast drops any fraction.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		viewPager.setPageMargin(pageMargin);

		// Selecting a tab invalidates the options menu so the activity rebuilds it for the newly
		// shown page.
		pagerTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrollStateChanged(int state) {
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			public void onPageSelected(int position) {
				((AppCompatActivity)getActivity()).supportInvalidateOptionsMenu();
			}
		});

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (applicationContext.themeManager.isDarkTheme()) {
			emptyView.setTextColor(getResources().getColor(R.color.list_empty_text_dark));
		} else {
			emptyView.setTextColor(getResources().getColor(R.color.list_empty_text_light));
		}

		// A null adapter means no load has succeeded for this instance yet, so the boxes are
		// fetched. Otherwise the adapter kept from earlier is attached to the new views without
		// fetching again.
		if (adapter == null) {
			loadTask = new LoadBoxesTask();
			loadTask.execute();
		} else {
			// Reuse the adapter kept from before
			viewPager.setAdapter(adapter);
			pagerTabStrip.setViewPager(viewPager);
			if (adapter == null || adapter.getCount() == 0) {
				emptyView.setVisibility(View.VISIBLE);
				viewPager.setVisibility(View.GONE);
				pagerTabStrip.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.GONE);
				viewPager.setVisibility(View.VISIBLE);
				pagerTabStrip.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks this fragment's options menu as visible whenever it resumes.
		setMenuVisibility(true);
	}

	public class LoadBoxesTask extends BackgroundTask<Void, Void, ForumApi.Result<List<MessageBox>>> {
		@Override
		public void onPreExecute() {
			getEmptyView(ForumMessageTabFragment.this).setVisibility(View.GONE);
			showProgressBarFor(ForumMessageTabFragment.this);
		}

		@Override
		public ForumApi.Result<List<MessageBox>> doInBackground(Void... params) {
			// Any exception becomes a null result, which onPostExecute handles as a failure.
			try {
				return applicationContext.forumApi.getMessageBoxes(getModuleId(ForumMessageTabFragment.this));
			} catch (Exception e) {
				ErrorLogger.log(e);
			}

			return null;
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

		@Override
		public void onPostExecute(final ForumApi.Result<List<MessageBox>> result) {
			// The fragment may be detached by the time the fetch finishes, and then getString and
			// getChildFragmentManager cannot be used, so the result is dropped.
			if (!isAdded())
				return;

			// Success needs a non-null result, its success flag and at least one box. A successful
			// but empty list takes the else branch, so it also shows a toast.
			if (result != null && result.success && result.data.size() > 0) {
				// Order matters here: boxes is stored first, because the adapter's getCount and
				// getItem read it as soon as the pager is given the adapter.
				ForumMessageTabFragment.setBoxes(ForumMessageTabFragment.this, result.data);
				ForumMessageTabFragment.setAdapter(ForumMessageTabFragment.this, new ViewPagerAdapter(getChildFragmentManager()));
				getViewPager(ForumMessageTabFragment.this).setAdapter(getAdapter(ForumMessageTabFragment.this));
				getPagerTabStrip(ForumMessageTabFragment.this).setViewPager(getViewPager(ForumMessageTabFragment.this));

				// With at least one box already checked above, this takes the visible branch.
				if (getAdapter(ForumMessageTabFragment.this) == null || getAdapter(ForumMessageTabFragment.this).getCount() == 0) {
					getEmptyView(ForumMessageTabFragment.this).setVisibility(View.VISIBLE);
					getViewPager(ForumMessageTabFragment.this).setVisibility(View.GONE);
					getPagerTabStrip(ForumMessageTabFragment.this).setVisibility(View.GONE);
				} else {
					getEmptyView(ForumMessageTabFragment.this).setVisibility(View.GONE);
					getViewPager(ForumMessageTabFragment.this).setVisibility(View.VISIBLE);
					getPagerTabStrip(ForumMessageTabFragment.this).setVisibility(View.VISIBLE);
				}
			} else {
				getEmptyView(ForumMessageTabFragment.this).setVisibility(View.VISIBLE);
				getViewPager(ForumMessageTabFragment.this).setVisibility(View.GONE);
				getPagerTabStrip(ForumMessageTabFragment.this).setVisibility(View.GONE);

				String message = null;
				// Falls back to the generic string when there is no result or its message is null
				// or empty.
				if (result == null || result.message == null || result.message.length() <= 0)
					message = getString(R.string.something_went_wrong);
				else
					message = result.message;

				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}

			// Runs after both branches, so the spinner is dismissed whether or not the load
			// succeeded.
			startFadeOutProgressBar(ForumMessageTabFragment.this);
	
		}
	}

	/**
	 * A missing view or progress bar is logged rather than thrown.
	 */
	public final void showProgressBar() {
		try {
			ProgressBar progressBar = getView().findViewById(R.id.progressBar1);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Fades the bar out and leaves hiding to HideProgressBarListener. If the view is already gone,
	 * nothing happens.
	 */
	public final void fadeOutProgressBar() {
		try {
			if (getView() != null) {
				final ProgressBar progressBar = getView().findViewById(R.id.progressBar1);
				Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
				fadeOut.setAnimationListener(new HideProgressBarListener(progressBar));
				progressBar.startAnimation(fadeOut);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * A view animation does not change visibility by itself, so without setting GONE at the end,
	 * the bar would show again once the fade finished.
	 */
	public class HideProgressBarListener implements Animation.AnimationListener {

		public ProgressBar progressBar;

		public HideProgressBarListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}
}
