/*
 * Shows the app's name and the version reported by the application object, centred in a single
 * text view built in code rather than from a layout.
 */
package com.wellaren.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.wellaren.R;
import com.wellaren.context.ApplicationContext;

/**
 * About the app: its name and version.
 */
public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        // The cast fails with ClassCastException unless the application object is an
        // ApplicationContext.
        text.setText(getString(R.string.app_name) + "\n" + ((ApplicationContext) getApplication()).getAppVersion());
        setContentView(text);
    }
}
