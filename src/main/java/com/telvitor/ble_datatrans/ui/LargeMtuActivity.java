/*
 * Hosts the large-MTU fragment, keeps the screen awake while it is open and lets the user pick a
 * PHY from the action bar. The chosen PHY is held in selectedPhy, persisted as an enum ordinal in
 * preferences under le_phy, and reloaded in onCreate. Picking one in the dialog runs applyPhy,
 * which saves a changed choice and asks the shared LeProxy to update the PHY. Menu items are added
 * by title without IDs, so onOptionsItemSelected matches them by comparing titles.
 */
package com.telvitor.ble_datatrans.ui;

import app.bluetooth2.LeProxy;
import app.ble.device.DeviceActivity;
import app.ble.fragment.LargeMtuFragment;
import app.phy.Phy;
import app.phy.PhyParameter;
import app.phy.PhyPickerDialog;
import kotlin.Unit;
import app.ble.util.LogUtils;
import app.ble.util.PrefsUtils;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.telvitor.base_lib.ui.TxtActivity;
import com.telvitor.ble_datatrans.R;

/**
 * Container for the large-MTU fragment. Phy options are provided in the action bar.
 */
public class LargeMtuActivity extends DeviceActivity{

    private Phy selectedPhy;

    /**
     * The stored ordinal indexes Phy.values(); with nothing stored it falls back to the ordinal of
     * PHY_1M. Reordering the enum changes what a saved value means.
     */
    private Phy loadPhy() {
        int ordinal = PrefsUtils.getPrefInt(this, "le_phy", Phy.PHY_1M.ordinal());
        return Phy.values()[ordinal];
    }

    /**
     * Saves only when the choice differs, but requests the update every time, so picking the
     * current PHY again still sends the request. Returns null as its Unit so it can be the body of
     * the picker's lambda.
     */
    private Unit applyPhy(Phy requestedPhy) {
        if (selectedPhy != requestedPhy) {
            selectedPhy = requestedPhy;

            savePhy(requestedPhy);
        }

        PhyParameter phy = requestedPhy.toParameter();
        LeProxy bleController = LeProxy.getInstance(this);
        bleController.requestUpdatePhy(phy);
        return null;
    }

    private void savePhy(Phy requestedPhy) {
        PrefsUtils.putPrefInt(this, "le_phy", requestedPhy.ordinal());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, new LargeMtuFragment())
                    .commit();
        }

        selectedPhy = loadPhy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuItem log = menu.add(R.string.action_log);
        log.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

        MenuItem phy = menu.add(R.string.action_phy);
        phy.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem heading = menu.findItem(R.id.action_ble_title);
        heading.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

        MenuItem version = menu.findItem(R.id.action_version);
        version.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        CharSequence title = item.getTitle();

        if (title != null) {
            if (title.toString().equals(getString(R.string.action_log))) {
                LogUtils.logInfo(tag, "查看日志");

                Intent intent = new Intent(this, TxtActivity.class);
                startActivity(intent);
                return true;
            }

            if (getString(R.string.action_phy).equals(title.toString())) {
                // Below API 26 the item is still consumed, but no dialog opens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    new PhyPickerDialog(this, selectedPhy, phy -> applyPhy(phy)).show();
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

}
