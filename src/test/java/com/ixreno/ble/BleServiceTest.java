/*
 * Tests BleService's connection timeout and retry, and EncodeUtil's framing. bind starts the
 * service with the adapter on and registers a callback that turns each connected, timeout or error
 * report into a string in events. Each test compares that list as a whole.
 */
package com.ixreno.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.ixreno.api.EncodeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ble3.BleGattCallback;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    /**
     * A fresh list per test, since JUnit builds a new instance for each test method.
     */
    private final List<String> events = new ArrayList<>();

    private BleService bind() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleService service = Robolectric.setupService(BleService.class);
        ((BleService.LocalBinder) service.onBind(new Intent())).getService(new BleGattCallback() {
            @Override public void onConnected(String address) { events.add("connected"); }
            @Override public void onConnectTimeout(String address) { events.add("timeout"); }
            @Override public void onConnectionError(String address, int status, int newState) { events.add("error " + status); }
        });
        service.initialize();
        return service;
    }

    @Test
    public void connectionThatNeverComesTimesOut() {
        BleService service = bind();
        // Nothing answers the connect, so advancing the main looper the full 5000 ms fires the
        // timeout alone.
        service.setConnectTimeout(5000);
        service.connect("00:11:22:33:44:99", false);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(List.of("timeout"), events);
    }

    @Test
    public void failedConnectionIsTriedAgainBeforeItIsReported() {
        BleService service = bind();
        service.setRetryCount(1);
        String address = "00:11:22:33:44:9A";
        service.connect(address, false);
        BluetoothGatt gatt = service.getGatt(address);
        // Status 133 with one retry allowed is not reported as an error; the retry follows
        // instead.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(List.of("connected"), events); // the retry connects
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(List.of("connected", "error 8"), events); // no retry once connected
    }

    @Test
    public void framesRoundTripAndBrokenFramesDecodeToNothing() {
        EncodeUtil codec = new EncodeUtil();
        byte[] frame = codec.encodeMessage(new byte[]{5, 6, 7});
        // For 5, 6, 7 the frame is 0, the length 3, the payload, then one trailing byte, here 4.
        assertArrayEquals(new byte[]{0, 3, 5, 6, 7, 4}, frame);
        assertArrayEquals(new byte[]{5, 6, 7}, codec.decodeMessage(frame));
        // Changing one payload byte makes decode return null, as does a length of 5 with only one
        // byte after it.
        frame[2] = 9;
        assertNull(codec.decodeMessage(frame));
        assertNull(codec.decodeMessage(new byte[]{0, 5, 1}));
    }
}
