/*
 * Hosts the local media screens of one module in a child fragment container: first the folder
 * list, then, on a tap, that folder's audio or file list on a child back stack. It receives folder
 * taps as the folder list's listener. While resumed, it also receives Back presses from the
 * activity and pops one child screen per press. Every child uses the same tag, so
 * onActivityCreated adds a new folder list only when the child manager holds no fragment with that
 * tag, for example after recreation.
 */
package com.wellaren.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.wellaren.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.entity.mediastore.MediaStoreItem;
import com.google.android.material.appbar.AppBarLayout;

import app.core.base.BackPressHandler;

public class MediaLocalRootFragment extends Fragment implements MediaLocalFolderFragment.OnMediaItemListener, BackPressHandler {

    public long moduleId;
    /**
     * True unless the arguments say otherwise; while true, onResume hides the activity's tab bar
     * again.
     */
    public boolean hideTabStrip;

    public MainActivity mainActivity;

    @Override
    public boolean handleBackPress() {
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            return true;
        }

        return false;
    }

    @Override
    public void onMediaItemSelected(MediaStoreItem item) {
        if (mainActivity.isOverlayShown()) {
            mainActivity.hideOverlay(null, false);
        }

        // Audio folders open MediaLocalAudioFragment and every other type opens
        // MediaLocalFileFragment; both receive the folder item and the module id.
        if (item.moduleType.equals("Local.Audio")) {
            Fragment fragment = new MediaLocalAudioFragment();
            Bundle fragData = new Bundle();
            fragData.putParcelable("MediaStoreItem", item);
            fragData.putLong("ModuleId", moduleId);
            fragData.putBoolean("HideTabStrip", false);
            fragment.setArguments(fragData);

            FragmentManager fragManager = getChildFragmentManager();
            FragmentTransaction transaction = fragManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment, "LocalMediaRootFragment");
            // Adding to the back stack is what lets handleBackPress return to the folder list.
            transaction.addToBackStack("LocalMediaRootFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // commitAllowingStateLoss commits even after the state has been saved; the change is
            // then lost if that saved state is restored.
            transaction.commitAllowingStateLoss();
        } else {
            Fragment fragment = new MediaLocalFileFragment();
            Bundle fragData = new Bundle();
            fragData.putParcelable("MediaStoreItem", item);
            fragData.putLong("ModuleId", moduleId);
            fragData.putBoolean("HideTabStrip", false);
            fragment.setArguments(fragData);

            FragmentManager fragManager = getChildFragmentManager();
            FragmentTransaction transaction = fragManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment, "LocalMediaRootFragment");
            transaction.addToBackStack("LocalMediaRootFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        moduleId = arguments.getLong("ModuleId");

        // tab strip
        if (arguments != null && arguments.containsKey("HideTabStrip")) {
            // A missing HideTabStrip argument counts as true.
            hideTabStrip = arguments.getBoolean("HideTabStrip");
        } else {
            hideTabStrip = true;
        }

        if (hideTabStrip) {
            mainActivity.setTabBarVisibility(View.GONE, View.GONE);
        }

        FragmentManager fragManager = getChildFragmentManager();

        Fragment current = fragManager.findFragmentByTag("LocalMediaRootFragment");
        if (current == null) {
            Fragment fragment = new MediaLocalFolderFragment();
            // Retained across activity recreation, so the folder fragment keeps fields such as
            // items and listState.
            fragment.setRetainInstance(true);
            Bundle fragData = new Bundle();
            fragData.putLong("ModuleId", moduleId);
            fragData.putBoolean("HideTabStrip", true);
            fragment.setArguments(fragData);

            FragmentTransaction transaction = fragManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment, "LocalMediaRootFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.media_local_root_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frame_mediatabs, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers this fragment so the activity sends Back to handleBackPress while this screen is
        // shown.
        mainActivity.setBackHandler(this);

        setMenuVisibility(true);
        AppBarLayout appBarLayout = getActivity().findViewById(R.id.main_appbar);
        // Expands the app bar so the toolbar shows in full when the screen returns.
        appBarLayout.setExpanded(true);

        // a host that keeps its tab bar (HideTabStrip false, e.g. the home tabs) keeps it here too
        if (hideTabStrip) {
            mainActivity.setTabBarVisibility(View.GONE, View.GONE);
        }

        if (mainActivity.isOverlayShown()) {
            mainActivity.hideOverlay(null, false);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

    }
}
