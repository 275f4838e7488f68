package app.update;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import app.firmware.FirmwareVersionDb;
import app.firmware2.AppVerInfo;
import app.firmware2.FwRevisionInfo;

import com.telvitor.ble_datatrans.R;

/**
 * Asks the update server (its address is the string resource update_server_url) for the newest app
 * and firmware versions. The app check starts when the checker is created and reports to the given
 * handler with what=0, the extra "extra_is_updatable" and the AppVerInfo as obj; a firmware check
 * downloads the image and stores it in FirmwareVersionDb for the update tips.
 */
public class UpdateChecker {

    private final Activity activity;
    private final Handler handler;
    private long downloadId = -1;

    public UpdateChecker(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        String url = activity.getString(R.string.update_server_url) + "app/version";
        new Thread(() -> {
            try {
                AppVerInfo info = AppVerInfo.parse(new String(fetch(url), "UTF-8"));
                if (info.versionName == null) return;
                Message msg = handler.obtainMessage(0, info);
                Bundle data = new Bundle();
                data.putBoolean("extra_is_updatable", isNewerVersion(getAppVersionName(activity).toString(), info.versionName));
                msg.setData(data);
                handler.sendMessage(msg);
            } catch (IOException e) {
                FileLogger.logError("UpdateChecker", "app version check failed: " + e);
            }
        }).start();
    }

    /** The digits of a version name joined: "V1.23" gives 123; no digits give 0. */
    public static int versionNameToInt(String versionName) {
        String digits = versionName.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** Compares dotted versions field by field ("1.10" is newer than "1.9"); a null side is never newer. */
    public static boolean isNewerVersion(String current, String latest) {
        if (current == null || latest == null) return false;
        String[] a = current.replaceAll("[^0-9.]", "").split("\\.");
        String[] b = latest.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length && !a[i].isEmpty() ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length && !b[i].isEmpty() ? Integer.parseInt(b[i]) : 0;
            if (x != y) return y > x;
        }
        return false;
    }

    public static CharSequence getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Asks for the newest firmware of a model in the background; an image for a model that the
     * firmware-update engine supports is downloaded and stored under the model's name.
     */
    public static void checkFirmware(Context context, String modelNumber) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                if (!FwRevisionInfo.isSupportedType(modelNumber)) return;
                String base = app.getString(R.string.update_server_url);
                String json = new String(fetch(base + "firmware/" + URLEncoder.encode(modelNumber, "UTF-8").replace("+", "%20")), "UTF-8");
                FwRevisionInfo info = FwRevisionInfo.parse(json);
                if (info == null) return;
                FwRevisionInfo stored = FirmwareVersionDb.load(app, modelNumber);
                if (stored != null && stored.versionCode >= info.versionCode && new File(stored.savedPath).isFile()) return;
                File dir = new File(app.getFilesDir(), "firmware");
                dir.mkdirs();
                File image = new File(dir, modelNumber.replaceAll("[^A-Za-z0-9_.-]", "_") + "_" + info.versionName + ".bin");
                try (FileOutputStream out = new FileOutputStream(image)) {
                    out.write(fetch(info.downloadUrl));
                }
                info.savedPath = image.getAbsolutePath();
                info.checksum = modelNumber;
                info.oadType = FwRevisionInfo.getOadType(modelNumber);
                // A module ("TC,...") reboots into its loader before the image goes over; a beacon takes it directly.
                info.needRebootToOad = modelNumber.startsWith("TC,");
                FirmwareVersionDb db = new FirmwareVersionDb(app);
                db.save(info);
                db.close();
            } catch (IOException e) {
                FileLogger.logError("UpdateChecker", "firmware check failed: " + e);
            }
        }).start();
    }

    /** Downloads the offered app through the system's download manager; DOWNLOAD_COMPLETE leads to installApk(). */
    public void startDownload(AppVerInfo info) {
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.downloadUrl));
        request.setTitle(activity.getString(R.string.app_name) + " " + info.versionName);
        request.setDestinationInExternalFilesDir(activity, null, "update.apk");
        downloadId = manager.enqueue(request);
    }

    /** Hands the downloaded package to the installer. */
    public void installApk() {
        if (downloadId < 0) return;
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = manager.getUriForDownloadedFile(downloadId);
        if (uri == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
