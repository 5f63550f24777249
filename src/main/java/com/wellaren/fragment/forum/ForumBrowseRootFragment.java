/*
 * Hosts the forum browsing screen as a child fragment. onCreateView reads the "ModuleId" argument
 * into moduleId. onActivityCreated, which runs afterwards, posts a task that adds a
 * ForumBrowseFragment carrying that id to the child container, unless one with the same tag is
 * already there. Each onResume shows the menu again and registers a ResumeCallback for this
 * fragment with the hosting MainActivity.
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

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.R;

import core.common.callback.ResumeCallback;
import app.core.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {

	/**
	 * Stays 0 until onCreateView reads the argument, and is copied into the child's arguments when
	 * the child is built.
	 */
	public long moduleId;
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {				
			// A zero delay still defers the transaction to a later pass of this thread's message
			// queue, after onActivityCreated has returned. The fragment may have been detached by
			// then, which is why the task first checks isAdded.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isAdded()) return;
					// A child already registered under this tag, such as one the child manager
					// restored, is kept rather than replaced.
					Fragment fragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
					if (fragment == null) {
						fragment = new ForumBrowseFragment();
						Bundle args = new Bundle();
						args.putLong("ModuleId", moduleId);
						fragment.setArguments(args);
						fragment.setRetainInstance(true);
						FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
						transaction.replace(R.id.fragment_container, fragment, "ForumBrowseFragment");
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						transaction.commit();
					}
				}
			}, 0);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationContext appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		moduleId = getArguments().getLong("ModuleId");
		return inflater.inflate(R.layout.fragment_forum_browse_root, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			setMenuVisibility(true);

			// If the host is not a MainActivity, the cast throws, and the exception is only
			// logged.
			final MainActivity activity = (MainActivity)getActivity();
			activity.setResumeCallback(new ResumeCallback(activity, this));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
}
