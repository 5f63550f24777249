/*
 * Shows a swipeable full-screen pager of images. Its links, start position, cookie and button
 * switches come from the hosting activity's launch extras, read once in onCreate. The inner
 * adapter builds each page as an ImageViewerItemFragment from one link plus the cookie values.
 * selectedPosition is the shared index: swipes, the gallery picker's result and restored state
 * update it, and download, share, gallery and open-in all act on it. Downloads go through the
 * system DownloadManager after a storage permission check, and sharing sends the image pipeline's
 * cached file through a FileProvider.
 */
package com.wellaren.fragment;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.wellaren.activity.ImageViewerActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.mediapicker.MultiImageSelectorActivity;
import com.wellaren.view.PhotoViewPager;
import com.facebook.binaryresource.FileBinaryResource;
import com.viewpagerindicator.LinePageIndicator;
import com.viewpagerindicator.PageIndicator;
import com.wellaren.R;

import lib.app.config.type.ScreenType;
import app.core.util.ErrorLogger;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.imagepipeline.core.ImagePipelineFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import pub.devrel.easypermissions.EasyPermissions;

@SuppressWarnings("deprecation")
public class ImageViewerFragment extends Fragment implements ViewPager.OnPageChangeListener,
		ShareActionProvider.OnShareTargetSelectedListener {
	public ApplicationContext appContext;

	public PhotoViewPager viewPager;

	/**
	 * Index into imageLinks of the page on screen. It starts at 0 and is replaced by the
	 * SELECTED_POSITION extra, by page selection, by saved state or by the picker's result. Every
	 * imageLinks.get(selectedPosition) call relies on it being in range.
	 */
	public int selectedPosition = 0;
	public String cookieString;
	public String cookieDomain;
	public PageIndicator pageIndicator;

	/**
	 * Links or local paths of all pages, from the IMAGE_LINKS extra. It stays null when that extra
	 * is absent, and then the adapter reports zero pages.
	 */
	public ArrayList<String> imageLinks;
	public ImagePagerAdapter pagerAdapter;
	/**
	 * Forwarded unchanged to the picker as its is_json extra.
	 */
	public boolean isJsonMode;
	public boolean showGalleryButton = true;
	public boolean showOpenInButton = false;
	public boolean showDownload = true;
	/**
	 * Result list for the open-in button: the current link is appended, then the list is returned
	 * to the caller as select_result.
	 */
	public ArrayList<String> selectedImages = new ArrayList<String>();

	/**
	 * Copies each known key from the activity's intent extras into a field, and leaves a field at
	 * its default when its key is absent. An exception is logged, not thrown, so the keys after
	 * the failing one stay at their defaults.
	 */
	public final void readExtras() {
		try {

			Bundle extras = getActivity().getIntent().getExtras();
			if (extras != null) {

				if (extras.containsKey("SHARE_TITLE")) {
					String title = extras.getString("SHARE_TITLE");

				}
				if (extras.containsKey("SHARE_URL")) {
					String url = extras.getString("SHARE_URL");

				}

				if (extras.containsKey("SELECTED_POSITION")) {
					selectedPosition = extras.getInt("SELECTED_POSITION");
				}
				if (extras.containsKey("IMAGE_LINKS")) {
					imageLinks = extras.getStringArrayList("IMAGE_LINKS");
				}
				if (extras.containsKey("COOKIE_STRING")) {
					cookieString = extras.getString("COOKIE_STRING");
				}
				if (extras.containsKey("COOKIE_DOMAIN")) {
					cookieDomain = extras.getString("COOKIE_DOMAIN");
				}
				if (extras.containsKey("SHOW_GALLERY_BUTTON")) {
					showGalleryButton = extras.getBoolean("SHOW_GALLERY_BUTTON");
				}
				if (extras.containsKey("SHOW_OPENIN_BUTTON")) {
					showOpenInButton = extras.getBoolean("SHOW_OPENIN_BUTTON");
				}
				if (extras.containsKey("SHOW_DOWNLOAD")) {
					showDownload = extras.getBoolean("SHOW_DOWNLOAD");
				}
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 10012 is the request code used when the gallery picker is started from onViewCreated, so
		// only the picker's answer is handled here.
		if (requestCode == 10012) {
			if (data != null && data.hasExtra("select_result")) {
				ArrayList<String> imageList = data.getStringArrayListExtra("select_result");

				// Only the first chosen path is used. The pager jumps without animation to the
				// first equal link and returns early, skipping super. Example: links [a, b, c]
				// with result [c] give position 2. When nothing matches, the position is unchanged
				// and the result falls through to super.
				if (imageList != null && imageList.size() > 0) {
					String path = imageList.get(0);
					int pos = 0;
					for (String item : imageLinks) {
						if (item.equals(path)) {
							setSelectedPosition(pos);
							viewPager.setCurrentItem(selectedPosition, false);
							if (pageIndicator != null) {
								pageIndicator.setCurrentItem(selectedPosition);
							}
							return;
						}
						pos++;
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object is cast to ApplicationContext, which holds the ad manager,
		// download helper, preferences and share setting used below.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
		// Without this, onCreateOptionsMenu is not called for this fragment.
		setHasOptionsMenu(true);

		// read extras
		readExtras();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.image_viewer, menu);

		// Hidden only when the SHOW_DOWNLOAD extra is false; unlike shareButton it is used without
		// a null check.
		MenuItem downloadButton = menu.findItem(R.id.menu_download_image);
		if (!showDownload) {
			downloadButton.setVisible(false);
		}

		MenuItem shareButton = menu.findItem(R.id.menu_share);
		if (shareButton != null) {
			// Share visibility follows the app metadata's IsAllowShare flag on each menu creation.
			shareButton.setVisible(appContext.metadata.MetadataSetting.IsAllowShare);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent, so the layout root's params are not resolved against
		// container.
		return inflater.inflate(R.layout.fragment_image_viewer, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		try {
			// Home closes the activity. Download runs at once when write-storage permission is
			// held; otherwise it requests the permission with code 123, and that tap does not
			// download. Share returns false directly, skipping super.
			switch (item.getItemId()) {
				case android.R.id.home:
					getActivity().finish();
					break;
				case R.id.menu_download_image:
					// EasyPermissions checks and requests this one permission; the request passes
					// null as its rationale text.
					String[] perms = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

					if (EasyPermissions.hasPermissions(getActivity(), perms)) {
						downloadImage();
					} else {
						// Ask for the storage permission
						EasyPermissions.requestPermissions(getActivity(), null, 123, perms);
					}
					break;
				case R.id.menu_share:
					shareImage();
					// Returning false leaves the event unconsumed after the share chooser is
					// started.
					return false;
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the shared index in step with the swipe, so menu actions and the buttons act on
		// the visible image.
		selectedPosition = position;
		setSelectedPosition(position);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// Tells the ad manager that the image viewer screen is active on every resume, before
		// super runs.
		appContext.adManager.setScreenType(ScreenType.ImageViewer);

		super.onResume();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under pageItem and read back in onViewCreated, where it overrides the launch
		// position after a restore.
		outState.putInt("pageItem", viewPager.getCurrentItem());
	}

	@Override
	public boolean onShareTargetSelected(ShareActionProvider source,
			Intent intent) {

		// In app modes 3 and 4 this returns false and starts nothing itself. Otherwise it starts
		// the intent from the application context and returns true.
		if (appContext.appMode == 3
				|| appContext.appMode == 4) {
			return false;
		} else {
			 appContext.startActivity(intent);
		}

		return true;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {

		viewPager = getView().findViewById(R.id.pager);

		// The adapter is created once and reused when the view is rebuilt.
		// BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible page resumed.
		if (pagerAdapter == null)
			pagerAdapter = new ImagePagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		
		viewPager.setPageTransformer(true, new DepthPageTransformer());
		viewPager.setAdapter(pagerAdapter);

		// The launch position is applied first; a saved pageItem, when present, then replaces it.
		viewPager.setCurrentItem(selectedPosition);
		setSelectedPosition(selectedPosition);

		if (savedInstanceState != null) {
			int pageItem = savedInstanceState.getInt("pageItem", 0);
			viewPager.setCurrentItem(pageItem);
			setSelectedPosition(pageItem);
		}

		// The line indicator binds to the pager and takes this fragment as its page listener, so
		// onPageSelected arrives through the indicator.
		LinePageIndicator lineIndicator = getView().findViewById(R.id.indicator);

		lineIndicator.setViewPager(viewPager);
		this.pageIndicator = lineIndicator;
		pageIndicator.setOnPageChangeListener(this);
		pageIndicator.setCurrentItem(selectedPosition);

		// support actionbar
		ActionBar actionBar = ((ImageViewerActivity) getActivity()).getSupportActionBar();
		// The cast requires the host to be ImageViewerActivity. Up taps arrive as
		// android.R.id.home and finish the activity.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		ImageButton imageGallery = getView().findViewById(R.id.gallery_button);
		if (showGalleryButton) {
			imageGallery.setVisibility(View.VISIBLE);
			imageGallery.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Opens the picker over this viewer's own link list with the current image
						// preselected, without camera or video, at select_count_mode 0. The choice
						// returns to onActivityResult under 10012.
						Intent intent = new Intent(getActivity(), MultiImageSelectorActivity.class);
						ArrayList<String> defaultList = new ArrayList<String>();
						defaultList.add(imageLinks.get(selectedPosition));
						intent.putExtra("show_camera", false);
						intent.putExtra("show_video", false);
						intent.putExtra("is_json", isJsonMode);
						intent.putStringArrayListExtra("default_list", defaultList);
						intent.putStringArrayListExtra("user_defined_image_list", imageLinks);
						intent.putExtra("user_defined_image_position", selectedPosition);
						intent.putExtra("select_count_mode", 0);
						startActivityForResult(intent, 10012);

					} catch (Exception ex) {
						ErrorLogger.log(ex);
					}
				}
			});
		} else {
			imageGallery.setVisibility(View.GONE);
		}

		ImageButton imageOpenIn = getView().findViewById(R.id.open_in_button);
		if (showOpenInButton) {
			imageOpenIn.setVisibility(View.VISIBLE);
			imageOpenIn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Hands the current link back to the activity's caller with RESULT_OK and
						// closes the viewer.
						Intent data = new Intent();
						selectedImages.add(imageLinks.get(selectedPosition));
						data.putStringArrayListExtra("select_result", selectedImages);
						getActivity().setResult(Activity.RESULT_OK, data);
						getActivity().finish();
					} catch (Exception ex) {
						ErrorLogger.log(ex);
					}
				}
			});
		} else {
			imageOpenIn.setVisibility(View.GONE);
		}

		super.onViewCreated(v, savedInstanceState);
	}

	/**
	 * Enqueues a system download of the current link under a file name and URI from the download
	 * helper, then shows a toast. Callers reach it after the storage permission check in
	 * onOptionsItemSelected.
	 */
	public final void downloadImage() {
		String imageLink = imageLinks.get(selectedPosition);
		appContext.downloadHelper.prepare();
		DownloadManager systemService = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(imageLink));
		String filename = appContext.downloadHelper.createFileName(null, imageLink, "image/png");
		request.setDestinationUri(appContext.downloadHelper.getFileUri(filename));

		// Before Honeycomb, the older running-notification call replaces the visibility setting.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		} else {
			request.setShowRunningNotification(true);
		}

		// Wi-Fi only when the user preference asks for it, otherwise Wi-Fi or mobile; roaming is
		// switched off below in both cases.
		if (appContext.preferences.isWifiOnlyDownload()) {
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		} else {
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		}
		// The cookie from the launch extras is forwarded so that downloads needing a session still
		// succeed, but only to a host inside the cookie's domain.
		String host = Uri.parse(imageLink).getHost();
		// Example: cookieDomain .Example.com becomes example.com. Host img.example.com gives
		// .img.example.com, which ends with .example.com, so the header is added. Host
		// badexample.com gives .badexample.com, which does not.
		String domain = cookieDomain == null ? null : cookieDomain.replaceFirst("^\\.", "").toLowerCase(Locale.ROOT);
		// "." + host ends with "." + domain for the domain itself and for each of its subdomains.
		if (!TextUtils.isEmpty(cookieString) && host != null && !TextUtils.isEmpty(domain)
				&& ("." + host.toLowerCase(Locale.ROOT)).endsWith("." + domain)) {
			request.addRequestHeader("Cookie", cookieString);
		}
		request.setAllowedOverRoaming(false);
		request.setTitle(filename);
		request.setDescription(imageLink);
		// The MIME type is set to image/png whatever the link points to.
		request.setMimeType("image/png");

		systemService.enqueue(request);
		Toast.makeText(appContext, getString(R.string.downloading) + ": " + filename, Toast.LENGTH_LONG).show();
	}

	public final void setSelectedPosition(int pos) {
		selectedPosition = pos;
	}

	/**
	 * Looks the link up in the image pipeline's main disk cache, using a SimpleCacheKey built from
	 * the link string. When no resource or file comes back, nothing happens. The cast assumes the
	 * cache hands back a FileBinaryResource.
	 */
	public final void shareImage() {
		String imageLink = imageLinks.get(selectedPosition);
		SimpleCacheKey cacheKey = new SimpleCacheKey(imageLink);

		com.facebook.binaryresource.BinaryResource mainFileResource = ImagePipelineFactory.getInstance().getMainFileCache().getResource(cacheKey);
		if (mainFileResource != null) {
			File file = ((FileBinaryResource) mainFileResource).getFile();
			if (file != null) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				// The type is image/jpeg whatever the cached format is.
				shareIntent.setType("image/jpeg");
				// The cache file is private: it goes out as a content URI of the app's FileProvider,
				// with a read grant.
				shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file));
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(shareIntent, "Share Image"));
			}
		}

	}

	/**
	 * Builds one ImageViewerItemFragment per link, passing the link and both cookie values as
	 * arguments. It reads the outer imageLinks live, so getCount follows that list.
	 */
	public class ImagePagerAdapter extends FragmentStatePagerAdapter {

		public ImagePagerAdapter(@NonNull FragmentManager fm, int behavior) {
			super(fm, behavior);
		}

		@Override
		public int getCount() {
			if (imageLinks != null) {
				return imageLinks.size();
			}
			return 0;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = new ImageViewerItemFragment();
			Bundle args = new Bundle();
			args.putString("IMAGE_LINK", imageLinks.get(position));
			args.putString("COOKIE_DOMAIN", cookieDomain);
			args.putString("COOKIE_STRING", cookieString);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getItemPosition(Object object) {
			// Always recreate pages when the data set changes
			return POSITION_NONE;

		}

	}
}
