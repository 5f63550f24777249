/*
 * Builds the home screen's swipeable module tabs. onActivityCreated wires the pager, tab strip and
 * action button. It then either reattaches an adapter this instance already holds, or runs
 * LoadTabsTask. That task reads modules from the database, filters them into TabItem entries, and
 * then installs a ViewPagerAdapter that picks each page's child fragment class from the tab type.
 * showProgress and hideProgress share loadingCount to delay and fade a progress bar, and page
 * changes refresh the toolbar title and options menu.
 */
package com.wellaren.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.wellaren.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.google.android.material.tabs.TabLayout;

import app.core.util.ErrorLogger;
import app.core.helper.ActivityHelper;
import app.core.helper.BackgroundTask;
import app.core.helper.ModuleNames;

import java.util.ArrayList;
import java.util.List;

public class HomeTabFragment extends Fragment {
	/**
	 * Raised by each showProgress call and reset to zero by hideProgress. The delayed show only
	 * reveals the bar if the count is still positive, so a show at 0 ms followed by a hide at 200
	 * ms leaves the bar hidden when the 500 ms check runs.
	 */
	public int loadingCount;
	/**
	 * Read by ViewPagerAdapter for its count, titles and page fragments, and replaced as a whole
	 * by LoadTabsTask.onPostExecute before a new adapter is built.
	 */
	public List<TabItem> tabs;
	public ViewPagerAdapter pagerAdapter;
	public TextView statusView;
	public TabLayout tabLayout;
	public RtlViewPager viewPager;
	public TextView addButton;
	public ApplicationContext appContext;
	public MainActivity mainActivity;
	public List<Module> modules = null;
	public boolean modulesLoaded = false;

	/**
	 * Records the position last reported by onPageSelected.
	 */
	public int selectedPage;

	public class TabItem {
		public String title;
		public String type;
		public Long moduleId;

		/**
		 * Keeps the title for the tab strip and toolbar. It also keeps the type and module id that
		 * getItem uses to choose and configure the page fragment.
		 */
		public TabItem(String title, String statusLabel, String type, Long moduleId, String icon, String guid,
				List<String> postGuidList) {
			super();
			this.title = title;
			this.type = type;
			this.moduleId = moduleId;
		}
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ActivityHelper.applyConfiguration(getActivity());
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both casts require the host to be MainActivity and the application object to be
		// ApplicationContext, otherwise they throw ClassCastException.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
		mainActivity = (MainActivity) getActivity();

		ActivityHelper.applyConfiguration(getActivity());

		// Without this flag, onCreateOptionsMenu is not called and the search item never appears.
		this.setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The pager lives in this fragment's own layout, while the tab strip, action button and
		// status text are looked up in the activity's layout. getView is already non-null here
		// because onCreateView has run.
		viewPager = getView().findViewById(R.id.tabPager);
		tabLayout = getActivity().findViewById(R.id.tabs);
		addButton = mainActivity.findViewById(R.id.ActionButton);
		statusView = getActivity().findViewById(R.id.statusTextView);

		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Exceptions from the activity's handler are logged rather than propagated out of
				// the click.
				try {
					((MainActivity) getActivity()).onActionButtonClick();
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			}
		});
		viewPager.setPageTransformer(true, new DepthPageTransformer());
		// Keeps one page alive on each side of the current one. With
		// BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed.
		viewPager.setOffscreenPageLimit(1);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// On every page change the toolbar is reset, the media manager is shown and the
				// menu is invalidated so onPrepareOptionsMenu runs again. The toolbar title then
				// follows the new page.
				selectedPage = position;
				if (getActivity() != null && getActivity() instanceof MainActivity) {
					MainActivity mainActivity = (MainActivity) getActivity();
					mainActivity.updateToolbar(null);
					appContext.mediaManager.show();
					mainActivity.supportInvalidateOptionsMenu();
				}

				updateTitle(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		});

		// Tabs are loaded only when neither this instance nor the pager has an adapter. When the
		// view is recreated while pagerAdapter survives in the field, it is reattached without
		// another database read.
		if (pagerAdapter == null && viewPager.getAdapter() == null) {
			new LoadTabsTask().execute();
		} else {
			viewPager.setAdapter(pagerAdapter);
			tabLayout.setupWithViewPager(viewPager);
			updateTabBarVisibility();
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home_tab_fragment, null);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.home_tab, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_search)
			appContext.navigationManager.openSearch(null, true);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The tab bar appears only with two or more pages, and the plus button needs both the user
	 * preference and the metadata flag. For example, one tab hides both, while three tabs with the
	 * preference off show the tabs but not the button.
	 */
	public void updateTabBarVisibility() {
		if (pagerAdapter != null && pagerAdapter.getCount() > 1) {
			if (appContext.preferences.isPlusButtonEnabled() && appContext.metadata.MetadataSetting.IsShowPlusOnHomeTabbar) {
				mainActivity.setTabBarVisibility(View.VISIBLE, View.VISIBLE);
			} else {
				mainActivity.setTabBarVisibility(View.VISIBLE, View.GONE);
			}
		} else {
			mainActivity.setTabBarVisibility(View.GONE, View.GONE);
		}
	}

	/**
	 * Does nothing until an adapter exists. The title comes from getPageTitle for that position.
	 */
	public final void updateTitle(int position) {
		if (pagerAdapter != null) {
			mainActivity.setToolbarTitle(String.valueOf(pagerAdapter.getPageTitle(position)));
		}
	}

	public final void showProgress() {
		try {
			loadingCount++;
			// The 500 ms delay keeps short loads from flashing the bar. The runnable rechecks
			// loadingCount because hideProgress may have reset it meanwhile.
			getView().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						if (loadingCount > 0) {
							ProgressBar progressBar = getView().findViewById(R.id.progressBar);
							progressBar.setVisibility(View.VISIBLE);
						}
					} catch (Exception ex) {
						ErrorLogger.log(ex);
					}
				}
			}, 500);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public final void hideProgress() {
		try {
			// Resetting to zero instead of decrementing means one hide cancels every pending show,
			// however many were queued.
			loadingCount = 0;
			getView().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						final ProgressBar progressBar = getView().findViewById(R.id.progressBar);
						// The fade runs only if the bar was actually shown. HideProgressListener
						// then sets it to GONE once the animation ends.
						if (progressBar.getVisibility() == View.VISIBLE) {
							Animation outAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
							outAnim.setAnimationListener(new HideProgressListener(progressBar));
							progressBar.startAnimation(outAnim);
						}
					} catch (Exception ex) {
						ErrorLogger.log(ex);
					}
				}
			}, 500);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * doInBackground only reads modules and builds a local tab list. All view and adapter work
	 * waits for onPostExecute.
	 */
	public class LoadTabsTask extends BackgroundTask<Void, Void, Void> {
		public List<TabItem> tabs;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// Also stored in the fragment's modules field. The icon fixes below change these
				// same Module objects.
				modules = appContext.databaseManager.getModules();
				tabs = new ArrayList<TabItem>();
				modulesLoaded = false;
				if (!modulesLoaded) {
					// A null or empty module list skips the loop and falls through to the
					// default-module tab.
					if (modules != null && modules.size() > 0) {
						for (int i = 0; i < modules.size(); i++) {
							Module module = modules.get(i);
							// Only added modules of tab-capable types that are marked as tabs
							if ((module.getType().equals("Feed") || module.getType().equals("Home")
									|| module.getType().equals("FeedQuery")
									|| module.getType().equals("Media")
									|| module.getType().equals("FeedGroup")
									|| module.getType().equals("Local.Video")
									|| module.getType().equals("Local.Audio")
									|| module.getType().equals("Local.Image")) && module.getIsAdded()) {

								// The enclosing test already requires an allowed type and
								// getIsAdded(), so this three-way condition comes down to
								// module.getIsTab() for every module that reaches it.
								if ((module.getIsTab() && module.getType().equals("Home"))
										|| (module.getIsAdded() && module.getIsTab() && !module.getType().equals("FeedQuery")
												&& !module.getType().equals("FeedGroup"))
										|| (module.getIsTab() && (module.getType().equals("FeedQuery")
												|| module.getType().equals("FeedGroup")))) {
									// A missing icon gets a default chosen by type. An existing
									// .png name is rewritten to .webp, so news.png becomes
									// news.webp.
									if (module.getIcon() == null) {
										if (module.getType().equals("Feed")) {
											module.setIcon("feed.webp");
										} else if (module.getType().equals("Downloads")) {
											module.setIcon("download.webp");
										} else if (module.getType().equals("Sync")) {
											module.setIcon("sync_now.webp");
										} else if (module.getType().equals("Themes")) {
											module.setIcon("switch_theme.webp");
										} else if (module.getType().equals("Settings")) {
											module.setIcon("settings.webp");
										} else if (module.getType().equals("Explore")) {
											module.setIcon("explore.webp");
										} else if (module.getType().equals("Media")) {
											module.setIcon("media_player.webp");
										} else if (module.getType().equals("Local.Video")) {
											module.setIcon("video.webp");
										} else if (module.getType().equals("Local.Audio")) {
											module.setIcon("audio.webp");
										} else if (module.getType().equals("Local.Image")) {
											module.setIcon("image.webp");
										}
									} else {
										if (module.getIcon().endsWith(".png")) {
											module.setIcon(module.getIcon().replace(".png", ".webp"));
										}
									}
									TabItem tab = new TabItem(
											ModuleNames.getDisplayName(appContext, module.getName()),
											module.getStatusLabel(), module.getType(), module.getModuleId(),
											module.getIcon(), module.getGuid(), null);
									tabs.add(tab);
								}
							}
						}
					}
					// When no module qualifies, the application's default module becomes the only
					// tab, so a load that completes yields at least one page.
					if (tabs.size() == 0) {
						Module module = appContext.defaultModule;
						TabItem tab = new TabItem(ModuleNames.getDisplayName(appContext, module.getName()),
								module.getStatusLabel(), module.getType(), module.getModuleId(), module.getIcon(),
								module.getGuid(), null);
						tabs.add(tab);
					}
					modulesLoaded = true;
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgress();
			try {
				// The task can finish after the fragment is detached. getChildFragmentManager and
				// the views would not be usable then, so it stops.
				if (!isAdded()) {
					return;
				}
				// The outer field must be set before the adapter is created, because the adapter
				// reads HomeTabFragment.this.tabs and not the task's list.
				HomeTabFragment.this.tabs = tabs;
				mainActivity.setPlusButtonEnabled(appContext.preferences.isPlusButtonEnabled());
				// The child fragment manager nests the page fragments inside this fragment, so
				// they follow its lifecycle.
				pagerAdapter = new ViewPagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
				viewPager.setAdapter(pagerAdapter);
				tabLayout.setupWithViewPager(viewPager);
				updateTabBarVisibility();
				// setAdapter does not fire onPageSelected for the initial page, so the title is
				// set here directly.
				updateTitle(viewPager.getCurrentItem());
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	public class ViewPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Maps positions to the page fragments the pager currently holds. Entries are added in
		 * instantiateItem and dropped in destroyItem, so pages beyond the offscreen limit are not
		 * kept here.
		 */
		public SparseArray<Fragment> fragments = new SparseArray<Fragment>();

		public ViewPagerAdapter(@NonNull FragmentManager fm, int behavior) {
			super(fm, behavior);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			fragments.remove(position);
			super.destroyItem(container, position, object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments.put(position, fragment);
			return fragment;
		}

		@NonNull
		@Override
		public Fragment getItem(int position) {
			// The tab type selects the fragment class. Each page receives DisplayType and
			// ModuleId, and feed-style and local-media pages also receive HideTabStrip false.
			// putLong unboxes moduleId, so it must be non-null.
			TabItem item = tabs.get(position);

			if (item.type.equals("Home")) {
				HomeFragment fragment = new HomeFragment();
				Bundle bundle = new Bundle();
				bundle.putString("DisplayType", item.type);
				bundle.putLong("ModuleId", item.moduleId);
				fragment.setArguments(bundle);
				fragment.setRetainInstance(true);
				return fragment;
			} else if (item.type.equals("Feed") || item.type.equals("FeedQuery")
					|| item.type.equals("Media") || item.type.equals("FeedGroup")) {
				FeedItemFragment fragment = new FeedItemFragment();
				Bundle bundle = new Bundle();
				bundle.putString("DisplayType", item.type);
				bundle.putLong("ModuleId", item.moduleId);
				bundle.putBoolean("HideTabStrip", false);

				fragment.setArguments(bundle);
				fragment.setRetainInstance(true);
				return fragment;
			} else if (item.type.equals("Local.Video") || item.type.equals("Local.Audio")
					|| item.type.equals("Local.Image")) {
				MediaLocalRootFragment fragment = new MediaLocalRootFragment();
				Bundle bundle = new Bundle();
				bundle.putString("DisplayType", item.type);
				bundle.putLong("ModuleId", item.moduleId);
				bundle.putBoolean("HideTabStrip", false);

				fragment.setArguments(bundle);
				fragment.setRetainInstance(true);
				return fragment;
			}
			return null;
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Returns null for a missing list or an out-of-range position instead of throwing.
			if (tabs != null && position < tabs.size()) {
				return tabs.get(position).title;
			}
			return null;
		}
	}

	/**
	 * A view animation does not change visibility by itself. Without setting GONE at the end, the
	 * bar would return to full opacity after fading.
	 */
	public class HideProgressListener implements Animation.AnimationListener {

		public ProgressBar progressBar;

		public HideProgressListener(ProgressBar progress) {
			progressBar = progress;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// hide progress
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (viewPager != null) {
			updateTitle(viewPager.getCurrentItem());
		}
		try {
			FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
			// Only when nothing is on the back stack and the fragment tagged ContentFrameFragment
			// is a HomeTabFragment is the activity told to select the default module.
			if (appContext.defaultModule != null && fragmentManager.getBackStackEntryCount() == 0) {
				Fragment frag = fragmentManager.findFragmentByTag("ContentFrameFragment");

				if (frag instanceof HomeTabFragment) {
					mainActivity.selectModule(appContext.defaultModule.getModuleId());
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

}
