/*
 * Shows a fixed help layout with its action bar hidden; the only behavior is the back button,
 * which finishes the activity.
 */
package com.quamedor.xspa;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Tells what each warning and error code of the main panel means.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing pops this screen, so the activity beneath it in the task shows again.
                finish();
            }
        });
    }
}
