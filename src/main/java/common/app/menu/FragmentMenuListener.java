/*
 * Passes the activity's menu inflater and menu events to the fragment's own menu methods. Each
 * call is guarded by isAdded, so a detached fragment is not called.
 */
package common.app.menu;

import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.wellaren.activity.MainActivity;

/**
 * Forwards MainActivity's options-menu events to one fragment while it is added.
 */
public class FragmentMenuListener {
    private final MainActivity activity;
    private final Fragment fragment;

    public FragmentMenuListener(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public void onCreateOptionsMenu(Menu menu) {
        if (fragment.isAdded())
            fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
    }

    public void onPrepareOptionsMenu(Menu menu) {
        if (fragment.isAdded())
            fragment.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false when the fragment is not added or does not consume the item.
        return fragment.isAdded() && fragment.onOptionsItemSelected(item);
    }
}
