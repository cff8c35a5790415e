/*
 * Shows the terms and conditions screen with an up arrow that returns to whichever screen opened
 * it. onCreate reads the optional "ORIGIN" extra into origin, and onOptionsItemSelected uses it to
 * pick the screen to bring back.
 */
package com.dordanor.geapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

public class TermsConditionsActivity extends ActionBarActivity {

    private static final String TAG = TermsConditionsActivity.class.getSimpleName();
    private Toolbar toolbar;
    /**
     * Keeps its default of 0, which is ORIGIN_SIGNUP, when the "ORIGIN" extra is absent.
     */
    private int origin;
    private final int ORIGIN_SIGNUP = 0;
    private final int ORIGIN_MAIN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure while building the screen is only logged, so the activity stays open even if
        // its toolbar was not set up.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_terms_conditions);
            toolbar = (Toolbar) findViewById(R.id.tyc_toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Intent intent = getIntent();
            if (intent.hasExtra("ORIGIN")) {
                origin = intent.getIntExtra("ORIGIN", ORIGIN_SIGNUP);
            }
        }
        catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_terms_conditions, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            Intent intent = new Intent();
            // Both targets use CLEAR_TOP with SINGLE_TOP, so an existing instance of that screen
            // is brought forward and the screens above it are closed.
            if (origin == ORIGIN_SIGNUP) {
                intent = new Intent(this, RegisterActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            else if (origin == ORIGIN_MAIN) {
                intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }

            startActivity(intent);
        }
        else {
            // Menu items other than up are left to the framework.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
