package core.common.callback;

import androidx.fragment.app.Fragment;

import com.wellaren.activity.MainActivity;

/**
 * Run by MainActivity when it resumes: shows the fragment's menu again.
 */
public class ResumeCallback {
    private final MainActivity activity;
    private final Fragment fragment;

    public ResumeCallback(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public void onResume() {
        // A fragment that is no longer added has no menu to show, so it is skipped.
        if (fragment.isAdded()) {
            fragment.setMenuVisibility(true);
            activity.supportInvalidateOptionsMenu();
        }
    }
}
