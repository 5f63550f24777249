/*
 * Shows a forum module's statistics as rows in a single card: threads, posts, members, active
 * members, users online and guests online. onActivityCreated reads the module id, looks up the
 * module, hides both the card and the empty view, and starts a StatisticsLoadTask. The refresh
 * menu item and request code 111 start further loads. The task shows the progress bar, then
 * fetches the statistics, loading the module first when it has no config. Each non-null count
 * becomes a label/value pair for a StatisticsCard, the card or the empty view is shown, and the
 * progress bar fades out.
 */
package com.wellaren.fragment.forum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.wellaren.R;

import app.core.helper.ForumApi;
import app.core.model.LabelValuePair;
import app.core.model.forum.ForumModule;
import app.core.model.forum.ForumStatistics;
import app.core.helper.BackgroundTask;
import app.core.support.MenuUtils;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ForumStatisticsFragment extends Fragment {
	
	public ApplicationContext appContext;
	public long moduleId;
	public ForumModule forum;
	public CardViewNative statsCard;
	public TextView emptyView;
	/**
	 * Holds the latest load, so the refresh action can check whether one is still running.
	 */
	public StatisticsLoadTask statsTask;
	
	//Async Task
	public class StatisticsLoadTask extends BackgroundTask<Void, Void, ForumApi.Result<ForumStatistics>> {
		@Override
		public void onPostExecute(ForumApi.Result<ForumStatistics> result) {
			// A result can arrive after the fragment is detached; getString and getActivity below
			// need it attached.
			if (!isAdded())
				return;
			// A null result (from an exception in the background), success false, or null data all
			// go to the failure branch.
			if (result != null && result.success && result.data != null) {
				// The default-locale pattern groups digits; in an English locale 1234567 is shown
				// as "1,234,567".
				DecimalFormat formatter = new DecimalFormat();
				List<LabelValuePair> items = new ArrayList<LabelValuePair>();
				// Each count is optional, and a null count is left out, so the card can have
				// anywhere from zero to six rows, always in this fixed order.
				if (result.data.totalThreads != null) {
					LabelValuePair item = new LabelValuePair();
					item.label = getString(R.string.total_threads);
					item.value = formatter.format(result.data.totalThreads);
					items.add(item);
				}
				
				if (result.data.totalPosts != null) {
					LabelValuePair item = new LabelValuePair();
					item.label = getString(R.string.total_posts);
					item.value = formatter.format(result.data.totalPosts);
					items.add(item);
				}

				if (result.data.totalMembers != null) {
					LabelValuePair item = new LabelValuePair();
					item.label = getString(R.string.total_members);
					item.value = formatter.format(result.data.totalMembers);
					items.add(item);
				}
				
				if (result.data.activeMembers != null) {
					LabelValuePair item = new LabelValuePair();
					item.label = getString(R.string.active_members);
					item.value = formatter.format(result.data.activeMembers);
					items.add(item);
				}
				
				if (result.data.totalOnline != null) {
					LabelValuePair item = new LabelValuePair();
					item.label = getString(R.string.total_online);
					item.value = formatter.format(result.data.totalOnline);
					items.add(item);
				}
				
				if (result.data.guestOnline != null) {
					LabelValuePair item = new LabelValuePair();
					item.label = getString(R.string.guests_online);
					item.value = formatter.format(result.data.guestOnline);
					items.add(item);
				}
				
				// If all six counts are null, the empty view is shown even though the request
				// succeeded.
				if (items.size() > 0) {
					StatisticsCard card = new StatisticsCard(appContext);
					card.setItems(items);
					// The first load installs the card on the card view. Later reloads replace it on
					// the existing view.
					if (statsCard.getCard() == null) {
						statsCard.setCard(card);
					} else {
						statsCard.replaceCard(card);
					}
					
					statsCard.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					statsCard.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			} else {
				statsCard.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				// The toast appears only when a non-empty message came back; otherwise the empty
				// view alone signals the failure.
				if (result != null && result.message != null && result.message.length() > 0) {
					Toast.makeText(ForumStatisticsFragment.this.getActivity(), result.message, Toast.LENGTH_LONG).show();
				}
			}
			// Reached on every branch once the fragment is attached, so the spinner does not stay
			// visible after a load.
			hideProgress();
		}

		@Override
		public ForumApi.Result<ForumStatistics> doInBackground(Void... params) {
			try {
				// If the module lookup returned null, this throws. The exception is logged and
				// null is returned, which onPostExecute treats as a failure.
				if (forum.config == null)
					appContext.forumApi.loadModule(moduleId);
				return appContext.forumApi.getStatistics(moduleId);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return null;
			}
		}

	

		@Override
		public void onProgressUpdate(Void... values) {
		}

		@Override
		public void onPreExecute() {
			// The spinner is shown before the background work starts.
			showProgress();
		}
		
	}
	
	public class StatisticsCard extends CardWithList {
		public List<ListObject> rows;
		public List<LabelValuePair> items;

		public StatisticsCard(Context context) {
			super(context);
		}
		
		@Override
		public CardHeader initCardHeader() {
			StatisticsHeader header = new StatisticsHeader(getContext());
			header.setTitle(ForumStatisticsFragment.this.getString(R.string.statistics));
			return header;
		}

		
		/**
		 * items is assigned before init() runs, because initChildren iterates it and would throw
		 * on null.
		 */
		public void setItems(List<LabelValuePair> items) {
			this.items = items;
			init();
		}
		
		@Override
		public List<ListObject> initChildren() {
			// Rebuilt from items on every call, so setItems must run before the rows are
			// requested.
			rows = new ArrayList<ListObject>();
			for (LabelValuePair entry : this.items) {
				StatisticsItem row = new StatisticsItem(this);
				row.title = entry.label;
				row.value = entry.value;
				row.iconResId = R.drawable.ic_chart_bar;
				rows.add(row);
			}
			return rows;
		}

		@Override
		public int getChildLayoutId() {
			// The row layout is chosen from the theme each time it is asked for, so dark and light
			// themes get matching rows.
			if (appContext.themeManager.isDarkTheme()) {
				return R.layout.fragment_forum_statistics_card_item_dark;
			} else {
				return R.layout.fragment_forum_statistics_card_item_light;
			}
		}
		
		@Override
		public void initCard() {
		}

		@Override
		public View setupChildView(int position, ListObject object, View convertView,
				ViewGroup parent) {
			TextView title = convertView.findViewById(R.id.row_title);
			TextView value = convertView.findViewById(R.id.row_value);
			ImageView icon = convertView.findViewById(R.id.icon);
			StatisticsItem item = (StatisticsItem) object;
			title.setText(item.title);
			// Values longer than 20 characters show their first 19 plus "...". A 25-character
			// value becomes 22 characters on screen, while a 20-character value is shown whole.
			// Tapping the row shows the full text.
			if (item.value.length() > 20)
				value.setText(item.value.substring(0, 19) + "...");
			else
				value.setText(item.value);
			icon.setImageResource(item.iconResId);
			// The icon is tinted with the value's text color, so it follows the same theme as the
			// row text.
			icon.setColorFilter(value.getCurrentTextColor());
			return convertView;
		}
		
		
		/**
		 * The click listener is attached in the constructor, so every row built by initChildren
		 * toasts its full, untruncated value when tapped.
		 */
		public class StatisticsItem extends DefaultListObject {
			public String title;
			public String value;
			public int iconResId;

			public StatisticsItem(Card parentCard) {
				super(parentCard);
				this.attachClickListener();
			}

			// When you click on card Interface is called
			public final void attachClickListener() {
				this
						.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(LinearListView view, View clickedView,
									int position, ListObject object) {
								StatisticsItem item = (StatisticsItem) object;
								Toast.makeText(appContext,
										item.value,
										Toast.LENGTH_LONG).show();
							}
						});
			}
		}
		
		public class StatisticsHeader extends CardHeader {
			public String imageUrl;
			
			public StatisticsHeader(Context context) {
				super(context, R.layout.fragment_forum_statistics_card_header);
			}

			/**
			 * When imageUrl is null or empty, the header image is hidden. Otherwise Fresco loads
			 * it with animations not auto-played, passing the old controller so the view's
			 * existing one can be reused.
			 */
			@Override
			public void setupInnerViewElements(ViewGroup parent, View view) {
				if (view != null) {
					SimpleDraweeView imageView = view.findViewById(R.id.card_header_image);
					if (imageView != null) {
						if (TextUtils.isEmpty(imageUrl)) {
							imageView.setVisibility(View.GONE);
						} else {
							
							try {
								com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder controllerBuilder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
			        			controllerBuilder.setImageRequest(ImageRequestBuilder
			        					.newBuilderWithSource(Uri.parse(imageUrl))
			        				    .build());
			        			controllerBuilder.setAutoPlayAnimations(false);
			        			controllerBuilder.setOldController(imageView.getController());
			        			imageView.setController(controllerBuilder.build());
							} catch (Exception ex) {
								ErrorLogger.log(ex);
							}
							
						}
					}
					
					TextView textView = view.findViewById(R.id.card_header_title);
					if (textView != null) {
						// mTitle is the text set through setTitle in initCardHeader.
						textView.setText(this.mTitle);
						if (appContext.themeManager.isDarkTheme()) {
							textView.setTextColor(appContext.getResources().getColor(
									R.color.text_dark_title));
						} else {
							textView.setTextColor(appContext.getResources().getColor(
									R.color.text_light_title));
						}
					}
				}
			}
		}
	}
	
	//Events
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and the refresh item are never used.
		setHasOptionsMenu(true);
		
		appContext = (ApplicationContext) this.getActivity().getApplicationContext();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		if (appContext.themeManager.isDarkTheme()) {
			return inflater.inflate(R.layout.fragment_forum_statistics_dark, null);
		} else {
			return inflater.inflate(R.layout.fragment_forum_statistics_light, null);
		}
	}
	
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Arguments with ARG_MODULE_ID are required here; unlike the load task, nothing catches a
		// missing bundle.
		Bundle args = getArguments();
		moduleId = args.getLong("ARG_MODULE_ID");
		forum = appContext.forumApi.getForum(moduleId);
		statsCard = ForumStatisticsFragment.this.getView().findViewById(R.id.card_statistics);
		// Both views stay hidden until the first result decides which one to show.
		statsCard.setVisibility(View.GONE);
		emptyView = ForumStatisticsFragment.this.getView().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);
		
		statsTask = new StatisticsLoadTask();
		statsTask.execute();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		setMenuVisibility(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_statistics, menu);

		try {
			MenuItem item = menu.findItem(R.id.menu_refresh);
			// The icon is the same on both branches; only the tint changes, white on dark action
			// bars and dark on light ones.
			if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
				item.setIcon(R.drawable.refresh_icon);
				MenuUtils.tint(appContext, item,
						R.color.white);
			} else {
				item.setIcon(R.drawable.refresh_icon);
				MenuUtils.tint(appContext, item,
						R.color.icon_tint_dark);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh: {
			// A new load starts only when there is no task or the last one has finished; taps
			// during a load are ignored.
			if (statsTask == null || statsTask.getStatus() == BackgroundTask.Status.FINISHED) {
				statsTask = new StatisticsLoadTask();
				statsTask.execute();
			}
			
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// Request code 111 reloads regardless of resultCode and without checking whether a
			// task is already running.
			case 111: {
				statsTask = new StatisticsLoadTask();
				statsTask.execute();
				break;
			}
		}
	}
	/**
	 * Any failure, such as a missing view, is logged rather than thrown, so a load can still
	 * start.
	 */
	public final void showProgress() {
		ProgressBar mProgress = null;
		try {
			mProgress = getView().findViewById(R.id.progressBar);
			mProgress.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

	}

	/**
	 * The bar fades out and is set GONE only when the animation ends. With no view, nothing
	 * happens.
	 */
	public final void hideProgress() {
		try {
			if (getView() != null) {
				final ProgressBar mProgress = getView().findViewById(R.id.progressBar);
				Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
				anim.setAnimationListener(new Animation.AnimationListener() {
					private ProgressBar progressBar = mProgress;

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						progressBar.setVisibility(View.GONE);
					}
				});
				mProgress.startAnimation(anim);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
}
