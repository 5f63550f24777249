package com.wellaren.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.wellaren.R;
import com.wellaren.fragment.forum.ForumProfileTabFragment;

/**
 * A member's profile (extras ARG_MODULE_ID, ARG_USER_NAME, ARG_USER_ID): ForumProfileTabFragment
 * under a toolbar titled with the member's name. Its frame is main_content, as in MainActivity, so a
 * topic opened from the member's lists shows here too.
 */
public class ForumProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getIntent().getStringExtra("ARG_USER_NAME"));
        // Only on first creation. After recreation the fragment manager restores the fragment, and
        // replacing it again would discard its state.
        if (savedInstanceState == null) {
            Fragment fragment = new ForumProfileTabFragment();
            // All extras are passed on, so the fragment gets the module id, user name and user id.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this screen and returns to whatever opened it.
        finish();
        return true;
    }
}
