/*
 * Shows the app's bundled open-source licence text. onCreate reads a raw resource as UTF-8 into a
 * text view, and the action bar's up arrow closes the screen.
 */
package com.samsung.android.spacear.aboutpage;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.samsung.android.spacear.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Lists the open-source components the app ships with and their licences.
 */
public class OpenSourceLicenseActivity extends AppCompatActivity {
    private static final String TAG = "OpenSourceLicense";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_source_license_activity);
        // getSupportActionBar returns null when the theme has no action bar, so the up arrow is
        // enabled only when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        TextView licenses = findViewById(R.id.open_source_license_text);
        // try-with-resources closes the stream whether or not the read succeeds. If the read
        // fails, the text view keeps whatever text the layout gave it and the error is only
        // logged.
        try (InputStream in = getResources().openRawResource(R.raw.open_source_licenses)) {
            licenses.setText(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "Licence text unreadable: " + e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this activity instead of navigating to a parent, so the back stack
        // decides which screen shows next.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
