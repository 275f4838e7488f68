/*
 * Runs the large-MTU screen against a GattModule with one primary service of two characteristics,
 * holding writes to the first so the test paces the looped sends. It checks the MTU the screen
 * asks for on its own, a refused and an accepted manual MTU, and the TX and RX byte totals. It
 * also checks that a PHY chosen from the options menu is applied and stored.
 */
package com.android.jlightblue.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.telvitor.ble_datatrans.R;
import com.telvitor.ble_datatrans.ui.LargeMtuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.ble.util.PrefsUtils;
import ble2.BleUuids;

@RunWith(RobolectricTestRunner.class)
public class LargeMtuActivityTest {

    @Test
    public void mtuRequestLoopedSendsTotalsAndPhyChoice() throws Exception {
        GattModule.bindProxy();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LargeMtuActivity.class)
                .putExtra("com.android.jlightblue.EXTRA_NAME", "Module")
                .putExtra("com.android.jlightblue.EXTRA_ADDRESS", GattModule.ADDRESS);
        LargeMtuActivity activity = Robolectric.buildActivity(LargeMtuActivity.class, intent).setup().get();
        GattModule module = new GattModule();
        // The test releases each looped write's confirmation, and so decides how many writes
        // follow.
        module.held = BleUuids.primaryCharUuids[0];
        module.attach(GattModule.service(BleUuids.primaryServiceUuid, GattModule.RWN, BleUuids.primaryCharUuids[0], BleUuids.primaryCharUuids[1]));
        GattModule.await(() -> module.mtu != 0); // asked on the fragment's timer once services are found
        assertEquals(251, module.mtu);
        GattModule.await(() -> module.txPhy != 0); // the PHY asked once notifications are on, so its toast comes first

        EditText mtu = activity.findViewById(R.id.mtu_edit);
        // 252 is refused with the invalid-MTU toast; 185 is then accepted and reaches the module.
        mtu.setText("252");
        activity.findViewById(R.id.set_mtu_button).performClick();
        assertEquals(activity.getString(R.string.invalid_mtu), ShadowToast.getTextOfLatestToast());
        mtu.setText("185");
        activity.findViewById(R.id.set_mtu_button).performClick();
        GattModule.idle(20);
        assertEquals(185, module.mtu);
        assertEquals(activity.getString(R.string.mtu_changed, 185), ShadowToast.getTextOfLatestToast());

        // 182 bytes in hex fill exactly one write at MTU 185, whose write payload is 185 - 3 = 182
        // bytes.
        char[] hex = new char[182 * 2];
        Arrays.fill(hex, 'A');
        ((EditText) activity.findViewById(R.id.input)).setText(new String(hex));
        ((EditText) activity.findViewById(R.id.edit_interval)).setText("0");
        module.writes.clear();
        CheckBox loop = activity.findViewById(R.id.notify_check);
        // Checking starts the loop with one write, and two answers bring two more; unchecking
        // before the third answer stops it, so that answer sends nothing: 3 writes, 3 × 182 = 546
        // bytes sent.
        loop.performClick();
        module.answerWrite();
        module.answerWrite();
        loop.performClick();
        module.answerWrite();
        assertEquals(3, module.writes.size());
        assertEquals(182, module.writes.get(2).length);
        assertEquals(String.valueOf(3 * 182), ((TextView) activity.findViewById(R.id.tx_total)).getText().toString());
        // Three bytes notified on the second characteristic should make the RX total 3.
        module.notify(module.chr(BleUuids.primaryServiceUuid, BleUuids.primaryCharUuids[1]), (byte) 1, (byte) 2, (byte) 3);
        TextView rx = activity.findViewById(R.id.rx_total);
        GattModule.await(() -> "3".contentEquals(rx.getText())); // counted on the fragment's read thread
        assertEquals("3", rx.getText().toString());

        // The menu is built by hand and the PHY item is found by its title.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem phy = null;
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(R.string.action_phy).contentEquals(menu.getItem(i).getTitle())) phy = menu.getItem(i);
        }
        activity.onOptionsItemSelected(phy);
        // Choosing 2M and confirming makes the module see PHY_LE_2M as the transmit PHY and stores
        // 1 under le_phy.
        ShadowDialog.getLatestDialog().findViewById(R.id.phy2M).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        GattModule.idle(20);
        assertEquals(BluetoothDevice.PHY_LE_2M, module.txPhy);
        assertEquals(1, PrefsUtils.getPrefInt(activity, "le_phy", 0));
    }
}
