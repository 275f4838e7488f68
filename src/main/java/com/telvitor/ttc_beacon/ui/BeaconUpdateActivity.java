/*
 * Runs an over-the-air (OAD) firmware update on the beacon whose address is stored in
 * BeaconPreferences, through an OadHandler that the shared BeaconLeManager creates with this
 * activity as its OadCallback. onCreate reads the OAD type from the intent, registers the GATT
 * receiver and starts a query of the target image, whose replies arrive as ACTION_DATA_AVAILABLE
 * broadcasts and set the target-type label. The user picks a file, whose header gives the file
 * image type, and the button calls prepare. From then on the OAD callbacks post messages to
 * UpdateHandler, which starts programming and updates the button and progress bar.
 */
package com.telvitor.ttc_beacon.ui;

import app.res.StringRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.util.HexUtil;
import app.util.ToastUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.ble.GattHelper;
import app.gatt.GattUuids;
import base.BaseActivity;
import ble.beacon.BeaconLeManager;
import ble.beacon.BeaconPreferences;
import ble.oad.OadCallback;
import ble.oad.OadHandler;
import ble.oad.OadType;
import ble.oad.OadState;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ixreno.ble.BleService;
import com.android.jlightblue.ui.OADFileActivity;
import com.telvitor.ttc_beacon.view.CircleProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class BeaconUpdateActivity extends BaseActivity implements OadCallback
{
    private Button upgradeButton;
    private CircleProgressBar progressBar;
    private TextView imageTypeText;

    private String targetAddress;
    private String localImagePath;
    private final int requestFileCode = 2017;

    private OadType oadType;
    private OadHandler oadController;
    private BeaconLeManager manager;
    private Timer imageInfoTimer;

    private final String progressExtraKey = "EXTRA_PROGRESS";
    /**
     * These must be constant variables (final and initialised with literals) to serve as case
     * labels in UpdateHandler.
     */
    private final int msgStart = 1;
    private final int msgProgress = 2;
    private final int msgWriting = 3;
    private final int msgDone = 4;

    /**
     * Created while the activity is constructed on the main thread, so the no-argument Handler
     * uses the main looper and the view updates in handleMessage are safe from callback threads.
     */
    private Handler handler = new UpdateHandler();

    private class UpdateHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case msgStart:
                    // Reached only through onPrepared after prepare; from here the button acts as
                    // stop.
                    oadController.startProgramming(20);
                    upgradeButton.setText(StringRes.stopUpgrade);
                    break;

                case msgProgress:
                    // Already a percentage, computed in sendProgress.
                    final int progress = msg.getData().getInt(progressExtraKey);
                    progressBar.setProgress(progress);
                    break;

                case msgWriting:
                    // Sent from onStopped, so the button shows the stopped text once programming
                    // halts.
                    upgradeButton.setText(StringRes.upgradeStopped);
                    break;

                case msgDone:
                    // Set to 100 directly as well, whatever percentage arrived in the message.
                    progressBar.setProgress(100);
                    upgradeButton.setText(StringRes.upgradeDone);
                    break;

                default:
                    break;
            }
        }
    }

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if (".util.BeaconLeProxy.ACTION_GATT_DISCONNECTED".equals(action))
            {
                // A disconnect shows a toast only after the update has finished; disconnects in
                // other states are ignored here.
                if (oadController.getState() == OadState.finished)
                {
                    ToastUtils.showToastResId(activity, StringRes.disconnectedAfterUpgrade);
                }
            }
            else if (".util.BeaconLeProxy.ACTION_DATA_AVAILABLE".equals(action))
            {
                final String uuid = intent.getStringExtra(".util.BeaconLeProxy.EXTRA_UUID");
                final byte[] value = intent.getByteArrayExtra(".util.BeaconLeProxy.EXTRA_DATA");

                if (GattUuids.OAD_IMAGE_IDENTIFY.toString().equals(uuid))
                {
                    Log.e(tag, "OAD Image Identify: " + HexUtil.toHexString(value));

                    // Replies shorter than two bytes are ignored.
                    if (value == null || value.length < 2) return;

                    int id = HexUtil.toUint16(value[1], value[0]);
                    // Only bit 0 of the 16-bit value built from the first two bytes decides the
                    // type: a value of 7 gives 'B' and 6 gives 'A'.
                    final Character imgType = (id & 1) == 1 ? 'B' : 'A';

                    Log.e(tag, "imgType = " + imgType);

                    imageTypeText.setText("Target Image Type: " + imgType);
                }
                else if (GattUuids.OAD_IMAGE_BLOCK.toString().equals(uuid))
                {
                    Log.e(tag, "Request block: " + HexUtil.toHexString(value));
                }
            }
        }
    };

    private void startTargetImageQuery()
    {
        // Three types query the device through a timer that first runs after 100 ms and then every
        // 100 ms; off-chip OAD shows type A without asking; any other type leaves the label
        // unchanged.
        switch (oadType)
        {
            case cc2541_oad:
            case cc2541_large_img_oad:
            case cc2640_on_chip_oad:
                imageInfoTimer = new Timer();
                imageInfoTimer.schedule(new TargetImgInfoTask(), 100, 100);
                break;
            case cc2640_off_chip_oad:
                imageTypeText.setText("Target Image Type: A");
                break;
            default:
                break;
        }
    }

    private class TargetImgInfoTask extends TimerTask
    {
        int step = 0;

        BluetoothGatt gatt;
        BluetoothGattCharacteristic characteristic;

        /**
         * If the service, gatt or characteristic is missing, the fields stay null and the first
         * run() cancels the task without writing.
         */
        TargetImgInfoTask()
        {
            final BleService bleService = manager.getService();
            if (bleService != null)
            {
                gatt = bleService.getGatt(targetAddress);

                if (gatt != null)
                {
                    characteristic = GattHelper.findCharacteristic(gatt,
                            GattUuids.OAD_SERVICE, GattUuids.OAD_IMAGE_IDENTIFY);
                }

                if (characteristic != null)
                {
                    // Writes use no-response mode, and notifications are switched on so that
                    // replies reach gattReceiver under OAD_IMAGE_IDENTIFY.
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    bleService.setCharacteristicNotification(gatt, characteristic, true);
                }
            }
        }

        @Override
        public void run()
        {
            // step only advances when both lookups succeeded; otherwise the task cancels itself.
            if (gatt != null && characteristic != null)
            {
                // Runs on the Timer thread. Step 0 writes 0, and step 1 writes 1 only for
                // cc2541_oad; every other path cancels the task. That means at most two writes,
                // 100 ms apart.
                switch (step)
                {
                    case 0:
                        characteristic.setValue(new byte[]{0});
                        Log.i(tag, "write 0: " + gatt.writeCharacteristic(characteristic));
                        break;

                    case 1:
                        if (oadType == OadType.cc2541_oad)
                        {
                            characteristic.setValue(new byte[]{1});
                            Log.i(tag, "write 1: " + gatt.writeCharacteristic(characteristic));
                        }
                        else
                        {
                            Log.e(tag, "$GetTargetImgInfoTask.run() - OAD Type: " + oadType.toString());
                            // Cancelling the task does not stop the Timer's thread; onDestroy
                            // cancels imageInfoTimer for that.
                            Log.w(tag, "$GetTargetImgInfoTask.cancel(): " + cancel());
                        }
                        break;

                    default:
                        Log.w(tag, "$GetTargetImgInfoTask.cancel(): " + cancel());
                        break;
                }

                step++;
            }
            else
            {
                cancel();
            }
        }
    }

    private void sendProgress(int what, int total, int value)
    {
        final Bundle bundle = new Bundle();
        // Integer percentage that rounds down: 37 of 150 blocks gives 24. total must be non-zero,
        // since zero throws ArithmeticException.
        final int progress = value * 100 / total;
        bundle.putInt(progressExtraKey, progress);

        Message msg = new Message();
        msg.what = what;
        msg.setData(bundle);

        handler.sendMessage(msg);
    }

    private void initViews()
    {
        progressBar = (CircleProgressBar) findViewById(IdRes.progressBar);
        imageTypeText = (TextView) findViewById(IdRes.targetImageType);

        upgradeButton = (Button) findViewById(IdRes.upgradeButton);
        upgradeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // One button does four jobs: it stops an active upgrade, closes the screen after a
                // finished one, does nothing while waiting for image info, and otherwise starts a
                // new upgrade.
                if (oadController.isProgramming())
                {
                    oadController.stop();
                }
                else if (oadController.getState() == OadState.finished)
                {
                    finish();
                }
                else if (oadController.getState() == OadState.waitingImgInfo)
                {

                }
                else
                {
                    final String address = targetAddress;
                    final String path = localImagePath;

                    if (path == null)
                    {
                        ToastUtils.showToastResId(activity, StringRes.selectFileFirst);
                        return;
                    }

                    Log.e(tag, "本地升级文件：" + path);
                    // Completion is reported through onPrepared, whose msgStart message begins
                    // programming.
                    oadController.prepare(address, path, false);
                }
            }
        });

        final View imageSelectButton = findViewById(IdRes.filePath);
        imageSelectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A new file cannot be chosen while programming is running.
                if (oadController.isProgramming())
                {
                    ToastUtils.showToastResId(activity, StringRes.upgradeInProgress);
                }
                else
                {
                    final Intent intent = new Intent(activity, OADFileActivity.class);
                    startActivityForResult(intent, requestFileCode);
                }
            }
        });
    }

    private final String imageAFileName = "TTC_Beacon_01_20170606_V1.7_ImageA.bin";
    private final String imageBFileName = "TTC_Beacon_01_20170606_V1.7_ImageB.bin";

    private Character getImageTypeFromFile(String path)
    {
        try
        {
            File file = new File(path);
            InputStream is = new FileInputStream(file);
            byte data[] = new byte[12];
            // Only the first 12 bytes are read; if the read returns fewer, or any exception is
            // thrown, the method returns null.
            int i = is.read(data, 0, 12);
            is.close();

            if (i == 12)
            {
                // Lowest bit of the header word at bytes 4..5 marks image B
                int id = HexUtil.toUint16(data[5], data[4]);
                return (id & 1) == 1 ? 'B' : 'A';
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == requestFileCode && resultCode == RESULT_OK)
        {
            // The chosen path comes back in the result intent under extra_file_path.
            localImagePath = intent.getStringExtra("extra_file_path");

            final TextView view = (TextView) findViewById(IdRes.filePath);
            view.setText(localImagePath);
            TextView fileTypeView = (TextView) findViewById(IdRes.fileImageType);
            fileTypeView.setText("File Image Type: " + getImageTypeFromFile(localImagePath));
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        // Back is blocked while programming runs, so the screen cannot be left mid-transfer this
        // way.
        if (oadController.isProgramming())
        {
            ToastUtils.showToastResId(this, StringRes.upgradeInProgress);
        }
        else
        {
            super.onBackPressed();
        }
    }

    private void registerGattReceiver()
    {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(".util.BeaconLeProxy.ACTION_GATT_DISCONNECTED");
        filter.addAction(".util.BeaconLeProxy.ACTION_DATA_AVAILABLE");

        LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, filter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final int screenBacklight = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Keeps the screen on for the whole update; onDestroy clears the flag.
        getWindow().addFlags(screenBacklight);

        setContentView(LayoutRes.activityBeaconUpdate);
        initViews();

        // The address BeaconScanActivity saved when the device reported its model number.
        targetAddress = BeaconPreferences.getDeviceAddress(this);

        oadType = (OadType) getIntent().getSerializableExtra(".ui.OADTypeActivity.EXTRA_OAD_TYPE");

        manager = BeaconLeManager.getInstance(this);
        // Has to be created before registerGattReceiver and startTargetImageQuery, which both use
        // oadController or its type.
        oadController = manager.createBeacon(this, oadType);

        Log.e(tag, "mAddress=" + targetAddress + ", mOADType=" + oadType + ", service=" + manager.getService());

        registerGattReceiver();
        // Runs after the receiver is registered, so replies to the first identify write are not
        // missed.
        startTargetImageQuery();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        oadController.release();
        if (imageInfoTimer != null)
        {
            // Stops the Timer thread, which cancelling the task alone does not do.
            imageInfoTimer.cancel();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
    }

    //------------------------------- OAD回调-----------------------------------

    @Override
    public void onPrepared(String address)
    {
        handler.sendEmptyMessage(msgStart);
    }

    @Override
    public void onProgress(String address, int index, int total, long time)
    {
        // index and total become a percentage in sendProgress.
        sendProgress(msgProgress, total, index);
    }

    @Override
    public void onStopped(String address, int index, int total, long time)
    {
        sendProgress(msgWriting, total, index);
    }

    @Override
    public void onFinished(String address, int totalBlocks, long time)
    {
        // time is in milliseconds and prints as minutes:seconds, so 83500 shows as 1:23.
        Log.e(tag, String.format("升级完毕，用时%d:%02d",
                time / 60000, (time / 1000) % 60));

        // Passing totalBlocks as both total and value gives 100 percent.
        sendProgress(msgDone, totalBlocks, totalBlocks);
    }

    @Override
    public void onBlockSent(byte[] block)
    {
    }

    @Override
    public void onError(String address, int errorCode)
    {

    }
}
