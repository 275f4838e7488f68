/*
 * Edits the hex payloads for one numbered key, a down value and an up value, plus a rocker flag,
 * and hands them back to the calling screen as an activity result. onCreate first reads the key
 * index for the title. Then initInputs sizes both fields from the LeProxy encoding flags, attaches
 * hex watchers, pre-fills them from the launching intent and wires one shared HexKeyboard whose
 * target follows focus. Submitting on that keyboard runs returnResult, which packs everything into
 * one bundle and finishes; leaving through the home button finishes without a result.
 */
package com.telvitor.ble_datatrans.ui;

import base.BaseActivity;
import app.bluetooth2.LeProxy;
import app.ble.fragment.TransferFragment;
import app.update.HexInputWatcher;
import app.update.HexKeyboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;

import com.telvitor.ble_datatrans.R;

public class KeySetActivity extends BaseActivity {
    /**
     * Key under which returnResult nests the result bundle, so the caller must unpack this one
     * extra rather than read the values from the intent directly.
     */
    private static final String EXTRA_BUNDLE = "com.telvitor.ble_datatrans.ui.KeySetActivity.EXTRA_BUNDLE";

    private EditText downDataText;
    private EditText upDataText;
    private TextView downLabel;
    private TextView upLabel;
    /**
     * Zero-based key position from the launching intent; it is shown one higher in the title and
     * sent back unchanged so the caller can tell which key was edited.
     */
    private int index;

    private HexKeyboard inputHelper;
    /**
     * Starts from the intent value in initInputs and afterwards follows the action-bar toggle;
     * returnResult sends whatever it holds at submit time.
     */
    private boolean rockerMode;

    /**
     * Points the one shared keyboard at whichever field gains focus. Losing focus is ignored, so
     * the keyboard keeps its last target until the other field is focused.
     */
    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                int id = v.getId();
                if (id == R.id.et_down) {
                    inputHelper.setEditText(downDataText);
                } else if(id == R.id.et_up) {
                        inputHelper.setEditText(upDataText);
                }
            }
        }
    };

    private final CompoundButton.OnCheckedChangeListener rockerCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            rockerMode = isChecked;
        }
    };

    /**
     * Text is trimmed before packing, so surrounding spaces never reach the caller, and an empty
     * field comes back as an empty string. The intent only carries the bundle for setResult, and
     * its keys must match the ones the caller reads.
     */
    private void returnResult() {
        String downData = downDataText.getText().toString().trim();
        String upData = upDataText.getText().toString().trim();

        Intent intent = new Intent(this, TransferFragment.class);
        Bundle bundle = new Bundle();
        bundle.putInt("com.telvitor.ble_datatrans.entity.Key.EXTRA_INDEX", index);
        bundle.putString("com.telvitor.ble_datatrans.entity.Key.EXTRA_DOWN_DATA", downData);
        bundle.putString("com.telvitor.ble_datatrans.entity.Key.EXTRA_UP_DATA", upData);
        bundle.putBoolean("com.telvitor.ble_datatrans.entity.Key.EXTRA_ROCKER", rockerMode);
        intent.putExtra(EXTRA_BUNDLE, bundle);
        setResult(RESULT_OK, intent);

        finish();
    }

    private void initInputs() {
        // The byte budget per field depends on the two LeProxy flags: both on gives 16, encoding
        // only gives 17, decoding only gives 19 and neither gives 20. For example, encoding only
        // yields 17 bytes, so each field accepts 34 hex characters.
        int packetLength;
        if (LeProxy.encodingEnabled) {
            if (LeProxy.decodingEnabled) {
                packetLength = 16;
            } else {
                packetLength = 17;
            }
        } else if (LeProxy.decodingEnabled) {
            packetLength = 19;
        } else {
            packetLength = 20;
        }

        downLabel = findViewById(R.id.tv_down_label);
        upLabel = findViewById(R.id.tv_up_label);

        downDataText = findViewById(R.id.et_down);
        // two hex characters per byte
        int maxDownCharacters = packetLength * 2;
        HexInputWatcher watcher = new HexInputWatcher(this, downDataText, 0, maxDownCharacters, downLabel);
        downDataText.addTextChangedListener(watcher);
        downDataText.setOnFocusChangeListener(focusListener);

        upDataText = findViewById(R.id.et_up);
        int maxUpCharacters = packetLength * 2;
        HexInputWatcher upWatcher = new HexInputWatcher(this, upDataText, 0, maxUpCharacters, upLabel);
        upDataText.addTextChangedListener(upWatcher);
        upDataText.setOnFocusChangeListener(focusListener);

        TextView packetsLabel = findViewById(R.id.tv_length);
        packetsLabel.setText(getString(R.string.app_packets_format, packetLength));

        // The keyboard starts on the up field with the up limit; the focus listener retargets it
        // later, which works only because both fields share the same limit.
        inputHelper = new HexKeyboard(this, upDataText, maxUpCharacters);
        inputHelper.disableSoftInput(this, downDataText);
        inputHelper.setListener(new HexKeyboard.OnSubmitListener() {
            @Override
            public void onSubmit(String hex) {
                returnResult();
            }
        });

        // A missing extra and the literal text null, in any case, both leave the field empty.
        String downdata = getIntent().getStringExtra("com.telvitor.ble_datatrans.entity.Key.EXTRA_DOWN_DATA");
        if(downdata!=null && !downdata.equalsIgnoreCase("null")) {
            downDataText.setText(downdata);
        }

        String updata = getIntent().getStringExtra("com.telvitor.ble_datatrans.entity.Key.EXTRA_UP_DATA");
        if(updata!=null && !updata.equalsIgnoreCase("null")) {
            upDataText.setText(updata);
            // The cursor goes after the pre-filled up text, the keyboard's first target, so typing
            // appends to it.
            upDataText.setSelection(updata.length());
        }

        rockerMode = getIntent().getBooleanExtra("com.telvitor.ble_datatrans.entity.Key.EXTRA_ROCKER",false);
    }
    private void initActionBar() {
        // Read here rather than in initInputs because the title needs it and onCreate calls
        // initActionBar first. Index 0 gives a title of the button string, then 1, then the mode
        // string.
        index = getIntent().getIntExtra("com.telvitor.ble_datatrans.entity.Key.EXTRA_INDEX",0);
        String buttonString = getResources().getString(R.string.button);
        String modeString = getResources().getString(R.string.mode);
        String title = buttonString + " " + (index+1) + " " + modeString;
        // Set up the action bar.
        final ActionBar ab = getSupportActionBar();
        ab.setTitle(title);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_keys_activity);
        initActionBar();

        initInputs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_key_fragment, menu);
        // The rocker toggle is inflated as the action view of the menu's rocker item. It is
        // checked from rockerMode, which initInputs has already loaded from the intent, so it
        // shows the value passed in.
        final View rockerView = getLayoutInflater().inflate(R.layout.toggle_rocker, null);
        final ToggleButton rockerToggle = rockerView.findViewById(R.id.toggle_rocker);
        String rockerOn = getResources().getString(R.string.rocker_on);
        String rockerOff = getResources().getString(R.string.rocker_off);
        rockerToggle.setText(rockerOff);
        rockerToggle.setTextOn(rockerOn);
        rockerToggle.setTextOff(rockerOff);
        rockerToggle.setChecked(rockerMode);
        rockerToggle.setOnCheckedChangeListener(rockerCheckListener);
        final MenuItem rockerItem = menu.findItem(R.id.rocker);
        rockerItem.setActionView(rockerView);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaving this way never calls setResult, so the caller receives RESULT_CANCELED
                // and keeps its old values.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
