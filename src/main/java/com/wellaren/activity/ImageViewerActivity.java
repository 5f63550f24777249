package com.wellaren.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.wellaren.R;
import com.wellaren.fragment.ImageViewerFragment;

/**
 * Full-screen image viewer: a support action bar over ImageViewerFragment, which reads this
 * activity's intent extras (IMAGE_LINKS, SELECTED_POSITION, SHOW_DOWNLOAD, SHOW_GALLERY_BUTTON, ...).
 */
public class ImageViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Only on first creation; after recreation the fragment manager restores the fragment, and
        // a new one would replace it and lose its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new ImageViewerFragment())
                    .commit();
        }
    }
}
