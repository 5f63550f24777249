/*
 * Shows the forum settings fragment as the whole content of a window that has no layout of its
 * own.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.fragment.forum.ForumSettingsFragment;

/**
 * Hosts ForumSettingsFragment; the intent's ARG_MODULE_ID becomes its argument.
 */
public class ForumSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment by itself, so adding one here
        // again would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment fragment = new ForumSettingsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
