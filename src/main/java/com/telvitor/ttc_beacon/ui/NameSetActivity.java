/*
 * Lets the user edit a name passed in under extra_input_string and returns the edited text under
 * the same key with RESULT_OK. A HexInputWatcher, built with the counter view and the bounds 1 and
 * 18, watches the input field.
 */
package com.telvitor.ttc_beacon.ui;

import app.res.StringRes;
import app.res.IdRes;
import app.res.LayoutRes;
import base.BaseActivity;
import app.update.HexInputWatcher;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class NameSetActivity extends BaseActivity
{
    private EditText nameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activityNameSet);
        getSupportActionBar().setTitle(StringRes.setName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();
    }

    private void initViews()
    {
        nameInput = (EditText) findViewById(IdRes.nameInput);

        final TextView counter = (TextView) findViewById(IdRes.nameLength);

        // 从其他界面传过来的node Name
        final String nodeName = getIntent().getStringExtra("extra_input_string");
        // A null or empty name leaves both the field and the counter as the layout set them.
        if (!TextUtils.isEmpty(nodeName))
        {
            nameInput.setText(nodeName);
            // Puts the cursor at the end of the prefilled text.
            nameInput.setSelection(nodeName.length());
            counter.setText(String.valueOf(nodeName.length()));
        }

        // Attached after the prefill, so the initial setText does not reach the watcher; that is
        // why the counter is set by hand above.
        final TextWatcher hexWatcher = new HexInputWatcher(this, nameInput, 1, 18, counter);
        nameInput.addTextChangedListener(hexWatcher);

        findViewById(IdRes.confirmButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final String newName = nameInput.getText().toString();

                // An empty name does nothing and the screen stays open.
                if (newName.length() > 0)
                {
                    final Intent intent = new Intent();
                    intent.putExtra("extra_input_string", newName);
                    setResult(RESULT_OK, intent);
                    finish();
                }

            }
        });
    }
}
