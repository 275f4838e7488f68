/*
 * Shows the preferences fragment directly in the window's content view; start launches this screen
 * from any Context.
 */
package com.telvitor.ble_datatrans.ui;

import base.BaseActivity;
import app.ble.fragment.PreferencesFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PreferencesActivity extends BaseActivity {
    public static void start(Context context) {
        Intent starter = new Intent(context, PreferencesActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on first creation, since after a configuration change the
        // fragment manager restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new PreferencesFragment())
                    .commit();
        }
    }
}
