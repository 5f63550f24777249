/*
 * Displays one zoomable image page and toggles the activity's action bar and low-profile system UI
 * on taps. The link comes from the fragment arguments, or from saved state. Links starting with
 * http load through a controller that tries a thumbnail request before the full image; anything
 * else is read as a local file path and decoded at a capped size. One Handler and Runnable hide
 * the bars four seconds after a tap shows them or the action bar menu closes, unless the menu is
 * open. That pending hide is cancelled on pause and on a direct hide.
 */
package com.wellaren.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.wellaren.R;

import app.core.helper.ActivityHelper;
import app.core.util.ErrorLogger;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import me.relex.photodraweeview.PhotoDraweeView;

import me.relex.photodraweeview.OnViewTapListener;

@SuppressWarnings("deprecation")
public class ImageViewerItemFragment extends Fragment implements OnViewTapListener {
	public ApplicationContext appContext;

	public PhotoDraweeView photoView;
	/**
	 * Square size limit computed in onCreate, applied only to local-file requests.
	 */
	public ResizeOptions resizeOptions;
	public ProgressBar progressBar;
	public String imageLink;
	public int position;
    /**
     * True while the action bar menu is open, set by menuVisibilityListener. The delayed hide does
     * nothing while it is true.
     */
    public boolean menuShown;
    /**
     * Created lazily by scheduleHide and reused with hideRunnable, so removeCallbacks can cancel
     * the one pending hide.
     */
    public Handler handler;
    public Runnable hideRunnable;
    public String cookieString;
    public ActionBar.OnMenuVisibilityListener menuVisibilityListener;
	
	@Override
	public void onViewTap(View view, float x, float y) {
		if (((AppCompatActivity)getActivity()).getSupportActionBar().isShowing()) {
			hideSystemUi();
        } else {
			showSystemUi();
			scheduleHide();
        }
	}
	
    /**
     * Removing before posting keeps at most one pending hide, so repeated calls restart the 4000
     * ms delay instead of stacking hides.
     */
    public final void scheduleHide() {
        if (handler == null) {
            handler = new Handler();
        }
        if (hideRunnable == null) {
            hideRunnable = new Runnable() {
                @Override
                public void run() {
                	// The hide runs later, possibly after the fragment has left its activity, so
                	// failures are logged instead of thrown.
                	try {
                	if (!menuShown) {
                        if (ImageViewerItemFragment.this != null) {
                        	((AppCompatActivity)getActivity()).getSupportActionBar().hide();
                        }
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                    
                	} catch (Exception ex) {
                		ErrorLogger.log(ex);
                	}
                }
            };
        }
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 4000);
    }

    /**
     * Hides at once and cancels any pending delayed hide.
     */
    public final void hideSystemUi() {
		((AppCompatActivity)getActivity()).getSupportActionBar().hide();
        // The low-profile flag exists only from Ice Cream Sandwich on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        if (handler != null && hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
        }
    }

    /**
     * Shows the bars but schedules nothing itself; onViewTap pairs it with scheduleHide.
     */
    public final void showSystemUi() {
    	((AppCompatActivity)getActivity()).getSupportActionBar().show();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // SYSTEM_UI_FLAG_VISIBLE (0) clears all system UI flags, restoring normal bars.
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// super.onCreate and all setup sit inside the try, so a failure is logged and leaves later
		// fields, such as appContext, unset.
		try {
			super.onCreate(savedInstanceState);

			// Saved values are read first. An IMAGE_LINK argument, read below, then replaces the
			// saved link.
			if (savedInstanceState != null) {
				if (savedInstanceState.containsKey("POSITION")) {
					position = savedInstanceState.getInt("POSITION", 0);
				}
				if (savedInstanceState.containsKey("IMAGE_LINK")) {
					imageLink = savedInstanceState.getString("IMAGE_LINK");
				}
			}
			appContext = (ApplicationContext) getActivity()
					.getApplicationContext();

            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;

            // Local images are decoded at up to 1.5x the longest screen side
            int max = (int) ((width > height ?  width: height) * 1.5);
            // Example: a 1080x1920 screen gives max = 1920 * 1.5 = 2880, so local images decode
            // within 2880x2880.
            resizeOptions = new ResizeOptions(max, max);
			
			// Arguments set by ImageViewerFragment's pager adapter.
			Bundle extras = getArguments();
			if (extras != null) {
				if (extras.containsKey("IMAGE_LINK")) {
					imageLink = getArguments().getString("IMAGE_LINK");
				}
				if (extras.containsKey("COOKIE_STRING")) {
					cookieString = extras.getString("COOKIE_STRING");
				}
				if (extras.containsKey("COOKIE_DOMAIN")) {
					String cookieDomain = extras.getString("COOKIE_DOMAIN");
				}

			}

			// Removed again in onDestroy, so that a page that is gone schedules no more hides.
			menuVisibilityListener = new ActionBar.OnMenuVisibilityListener() {

                @Override
                public void onMenuVisibilityChanged(boolean isVisible) {
                    menuShown = isVisible;
                    if (!isVisible) {
                        scheduleHide();
                    }
                }
            };
			((AppCompatActivity)getActivity()).getSupportActionBar().addOnMenuVisibilityListener(menuVisibilityListener);
			
			Map<String, String> headersMap = new HashMap<String, String>();
			headersMap.put("Cookie", cookieString);

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater
				.inflate(R.layout.fragment_image_viewer_item, null);
	}

	@Override
	public void onDestroy() {
		((AppCompatActivity)getActivity()).getSupportActionBar().removeOnMenuVisibilityListener(menuVisibilityListener);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}


	@Override
	public void onDetach() {

		// Clears the shown image when the fragment leaves its activity; photoView is assigned in
		// onViewCreated.
		photoView.setImageBitmap(null);
		super.onDetach();
	}

	@Override
	public void onPause() {
        super.onPause();
        // Cancels the pending hide so it cannot fire while the page is paused.
        if (handler != null && hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
        }
	}

	@Override
	public void onResume() {
		ActivityHelper.applyConfiguration(getActivity());
		
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Read back in onCreate; position is only ever restored from here, so it is 0 otherwise.
		outState.putInt("POSITION", position);
		outState.putString("IMAGE_LINK", imageLink);

	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {

		try {
			View view = getView();
			progressBar = view.findViewById(R.id.progressBar);
			photoView = view.findViewById(R.id.image);
			try {
				// With a null link nothing is loaded and the progress bar stays visible, but the
				// tap listener is still attached below.
				if (imageLink != null)
				{
					// Any link starting with http, https included, is treated as remote;
					// everything else as a local file path.
					if (imageLink.startsWith("http")) {
						Uri uri = Uri.parse(imageLink);
						// The thumbnail URI may be null, and then only the full request is used.
						Uri thumbUri = appContext.imageHelper.getThumbnailUri(uri);
						ImageRequest fullRequest = null, thumbRequest = null;

						if (thumbUri != null) {
							ImageRequestBuilder builder = ImageRequestBuilder
									.newBuilderWithSource(thumbUri);
							builder.setProgressiveRenderingEnabled(false);
							builder.setLocalThumbnailPreviewsEnabled(false);
							thumbRequest = builder.build();
						}

						if (uri != null) {
							ImageRequestBuilder builder = ImageRequestBuilder
									.newBuilderWithSource(uri);
							builder.setProgressiveRenderingEnabled(false);
							builder.setLocalThumbnailPreviewsEnabled(false);
							fullRequest = builder.build();
						}

						// Thumbnail request first when there is one, then the full image
						ImageRequest[] requests = new ImageRequest[2];
						requests[0] = thumbRequest;
						requests[1] = fullRequest;
						// The array is rebuilt with one element so that no null entry is passed to
						// setFirstAvailableImageRequests.
						if (thumbRequest == null) {
							requests = new ImageRequest[1];
							requests[0] = fullRequest;
						}

						AbstractDraweeControllerBuilder builder = Fresco
								.newDraweeControllerBuilder();
						// The controller shows the first request, in order, that can supply an
						// image. Both requests have progressive rendering and local thumbnail
						// previews turned off.
						builder.setFirstAvailableImageRequests(requests);
						builder.setAutoPlayAnimations(true);
						// Passing the old controller lets it be reused when the view is rebuilt.
						builder.setOldController(photoView.getController());
						builder.setControllerListener(new com.facebook.drawee.controller.BaseControllerListener<ImageInfo>() {
							@Override
							public void onFinalImageSet(String id,
									ImageInfo imageInfo,
									Animatable anim) {
								super.onFinalImageSet(id, imageInfo, anim);
								// The spinner is hidden even when no image info arrives. With
								// info, the photo view gets the image's real width and height for
								// zoom and fit.
								getProgressBar().setVisibility(View.GONE);
								if (imageInfo == null) {
									return;
								}
								getPhotoView().update(
										imageInfo.getWidth(),
										imageInfo.getHeight());

							}

							@Override
							public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {

							}

							@Override
							public void onFailure(String id, Throwable throwable) {
								// On failure the spinner is hidden and the view stays empty.
								getProgressBar().setVisibility(View.GONE);
							}
						});
						photoView.setController(builder.build());

					} else {
						ImageRequestBuilder builder = ImageRequestBuilder
								.newBuilderWithSource(Uri.fromFile(new File(imageLink)));
						builder.setProgressiveRenderingEnabled(false);
						builder.setLocalThumbnailPreviewsEnabled(false);
						// Only local files get resizeOptions, which caps the decode size to the
						// square computed in onCreate.
						builder.setResizeOptions(resizeOptions);
						ImageRequest request = builder.build();

						AbstractDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
						controllerBuilder.setOldController(photoView.getController());
						controllerBuilder.setImageRequest(request);
						controllerBuilder.setAutoPlayAnimations(true);
						controllerBuilder.setControllerListener(new com.facebook.drawee.controller.BaseControllerListener<ImageInfo>() {
							@Override
							public void onFinalImageSet(String id,
											  ImageInfo imageInfo,
										  Animatable anim) {
								super.onFinalImageSet(id, imageInfo, anim);
								getProgressBar().setVisibility(View.GONE);
								if (imageInfo == null) {
									return;
								}
								getPhotoView().update(
										imageInfo.getWidth(),
										imageInfo.getHeight());

							}

							@Override
							public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {

							}

							@Override
							public void onFailure(String id, Throwable throwable) {
								getProgressBar().setVisibility(View.GONE);
							}
						});
						photoView.setController(controllerBuilder.build());
						
					}
				}
				
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			
			// Attached after loading is set up. An exception in the outer try before this line
			// skips it, but one inside the inner try does not.
			photoView.setOnViewTapListener(this);
			
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

		super.onViewCreated(v, savedInstanceState);
	}

	private ProgressBar getProgressBar() {
		return progressBar;
	}
	
	private PhotoDraweeView getPhotoView() {
		return photoView;
	}

}
