/*
 * Reads the log file from the app's cache directory line by line into one text view, then scrolls
 * to the end so the newest lines show first. If the file is missing, the view stays empty.
 */
package com.telvitor.base_lib.ui;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvitor.ble_datatrans.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import base.BaseActivity;

/**
 * Log viewer: shows the file that app.update.FileLogger writes, &lt;cacheDir&gt;/log-ttc-ble.txt.
 */
public class TxtActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_txt);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView textView = findViewById(R.id.text);
        File log = new File(getCacheDir(), "log-ttc-ble.txt");
        StringBuilder text = new StringBuilder();
        if (log.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(log))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                // On a read error, the exception text is appended after whatever lines were read
                // before it.
                text.append(e);
            }
        }
        textView.setText(text);
        ScrollView scrollView = findViewById(R.id.scroll);
        // Posted so the scroll runs after layout. Before layout the text height is not measured,
        // and scrolling down would have no effect.
        scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN));
    }
}
