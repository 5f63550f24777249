/*
 * Hosts a forum topic list as a child fragment. onCreateView copies a module id and display mode
 * from the arguments into public fields. After the activity is created, a posted runnable passes
 * those two values under the same keys into a new ForumTopicFragment placed in fragment_container.
 * Whenever the menu is made visible, including on each resume, the host registers a
 * FragmentMenuListener for itself with MainActivity.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.wellaren.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import app.core.model.forum.DisplayMode;
import common.app.menu.FragmentMenuListener;

public class ForumTopicRootFragment extends Fragment {
  public long moduleId;
  public DisplayMode displayMode;

  /**
   * Static accessors through which the anonymous runnable reads the outer instance's fields.
   */
  public static long getModuleIdOf(ForumTopicRootFragment fragment) {
    return fragment.moduleId;
  }

  public static DisplayMode getDisplayModeOf(ForumTopicRootFragment fragment) {
    return fragment.displayMode;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ApplicationContext applicationContext = (ApplicationContext)getActivity().getApplicationContext();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The creator must set arguments before the view is built; with none, bundle is null and the
    // getLong call throws a NullPointerException.
    Bundle bundle = getArguments();
    this.moduleId = bundle.getLong("ARG_MODULE_ID");
    this.displayMode = (DisplayMode)bundle.getSerializable("ARG_DISPLAY_MODE");
    return inflater.inflate(R.layout.fragment_forum_topic_root, container, false);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    (new Handler()).postDelayed(new Runnable() {
          @Override
          public void run() {
            // The host can be detached before the posted runnable runs, and then its child
            // fragment manager must not be used.
            if (!ForumTopicRootFragment.this.isAdded())
              return; 
            // Add the topic list only once
            if (ForumTopicRootFragment.this.getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
              Fragment fragment = new ForumTopicFragment();
              Bundle bundle = new Bundle();
              bundle.putLong("ARG_MODULE_ID", ForumTopicRootFragment.getModuleIdOf(ForumTopicRootFragment.this));
              bundle.putSerializable("ARG_DISPLAY_MODE", ForumTopicRootFragment.getDisplayModeOf(ForumTopicRootFragment.this));
              fragment.setArguments(bundle);
              fragment.setRetainInstance(true);
              FragmentTransaction fragmentTransaction = ForumTopicRootFragment.this.getChildFragmentManager().beginTransaction();
              fragmentTransaction.replace(R.id.fragment_container, fragment, "ForumTopicFragment");
              fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
              fragmentTransaction.commit();
            } 
          }
        },  0L);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Forcing the menu visible on resume re-registers this fragment's menu listener each time it
    // comes back to the foreground.
    setMenuVisibility(true);
  }

  @Override
  public void setMenuVisibility(boolean menuVisible) {
    super.setMenuVisibility(menuVisible);
    // Only a MainActivity host gets the listener, and hiding the menu leaves the last registered
    // listener in place.
    if (menuVisible && getActivity() instanceof MainActivity) {
      MainActivity mainActivity = (MainActivity)getActivity();
      if (mainActivity != null)
        mainActivity.setMenuListener(new FragmentMenuListener(mainActivity, this)); 
    } 
  }
}
