/*
 * Lets the user pick a firmware image file from external storage and returns its absolute path to
 * the calling activity. On each resume it checks read-storage permission. With the permission, it
 * scans three fixed folders for names ending in .bin or .hexe and shows each folder as a group of
 * an expandable list. Without it, it shows an alert that either opens the app settings or closes
 * the screen. A child click rebuilds the full path from the group's label and the file name, then
 * finishes with that path as a result extra.
 */
package com.android.jlightblue.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import androidx.core.content.ContextCompat;

import base.BaseActivity;

import com.telvitor.ble_datatrans.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OADFileActivity extends BaseActivity implements ExpandableListView.OnChildClickListener{

    private ExpandableListView listView;

    /**
     * Collects bare file names, not paths, from a folder under the external storage root. filePath
     * is appended directly to the root, so it must start and end with a slash. The filter is used
     * only to fill the list, so the array that list() returns is ignored. A missing folder gives
     * an empty list and a log line.
     */
    private List<String> listFiles(String filePath){
        final List<String> list = new ArrayList<>();
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + filePath);
        if(dir.exists()) {
            dir.list((dir1, filename) -> {
                if (filename.endsWith(".bin") || filename.endsWith(".hexe")) {
                    list.add(filename);
                    return true;
                }
                return false;
            });
        } else {
            Log.e("FileActivity", dir.getAbsolutePath() + " not exists");
        }
        return list;
    }

    private boolean hasReadStoragePermission(){
        // Before API 23 the permission is granted at install time, so no runtime check is needed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Rebuilds the adapter on every call, so the folders are rescanned each time the screen
     * resumes. The group order here must match the child lists below and the label checks in
     * onChildClick, because the labels are how a click is mapped back to a folder.
     */
    private void loadFileGroups(){
        List<Map<String, String>> groupData = new ArrayList<>();
        Map<String, String> group1 = new HashMap<>();
        group1.put("group", "Download");
        groupData.add(group1);
        Map<String, String> group2 = new HashMap<>();
        group2.put("group", getString(R.string.we_chat));
        groupData.add(group2);
        Map<String, String> group3 = new HashMap<>();
        group3.put("group", "QQ");
        groupData.add(group3);

        final List<String> files1 = listFiles("/Download/");
        List<Map<String, String>> childData1 = new ArrayList<>();
        for(String str: files1) {
            Map<String, String> item = new HashMap<>();
            item.put("child", str);
            childData1.add(item);
        }
        final List<String> files2 = listFiles("/tencent/MicroMsg/Download/");
        List<Map<String, String>> childData2 = new ArrayList<>();
        for(String str: files2) {
            Map<String, String> item = new HashMap<>();
            item.put("child", str);
            childData2.add(item);
        }
        final List<String> files3 = listFiles("/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv/");
        List<Map<String, String>> childData3 = new ArrayList<>();
        for(String str: files3) {
            Map<String, String> item = new HashMap<>();
            item.put("child", str);
            childData3.add(item);
        }

        // The outer index is the group position: 0 holds the Download files, 1 the second folder
        // and 2 the third.
        List<List<Map<String, String>>> childData = new ArrayList<>();
        childData.add(childData1);
        childData.add(childData2);
        childData.add(childData3);

        // Groups and children share the single-text-row platform layout, with the "group" and
        // "child" keys mapped to its text1 view.
        groupAdapter = new SimpleExpandableListAdapter(this,
                groupData,
                android.R.layout.simple_expandable_list_item_1,
                new String[]{"group"},
                new int[]{android.R.id.text1},
                childData,
                android.R.layout.simple_expandable_list_item_1,
                new String[]{"child"},
                new int[]{android.R.id.text1}
        );

        listView.setAdapter(groupAdapter);
    }

    /**
     * Set by loadFileGroups and read in onChildClick. The list has no rows until an adapter is
     * attached, so a click always finds it set.
     */
    private SimpleExpandableListAdapter groupAdapter;

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        // The adapter hands back the HashMaps built in loadFileGroups, so these casts hold.
        Map<String, String> group = (HashMap)groupAdapter.getGroup(groupPosition);
        Map<String, String> child = (HashMap)groupAdapter.getChild(groupPosition, childPosition);
        // If the label matches none of the three groups, path stays empty and the file name is
        // appended straight to the storage root.
        String path = "";
        if("Download".equals(group.get("group"))) {
            path = "/Download/";
        } else if(getString(R.string.we_chat).equals(group.get("group"))) {
            path = "/tencent/MicroMsg/Download/";
        } else if("QQ".equals(group.get("group"))) {
            path = "/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv/";
        }
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + path;
        // For example, fw.bin in the Download group gives <storage root>/Download/fw.bin.
        filePath += child.get("child");

        Log.i("FileActivity", "onChildClick() - " + filePath);
        Intent intent = new Intent();
        intent.putExtra("extra_file_path", filePath);
        setResult(RESULT_OK, intent);
        finish();
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.local_oad_files);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The list is the whole content view and stays empty until onResume attaches the adapter.
        listView = new ExpandableListView(this);
        listView.setOnChildClickListener(this);
        setContentView(listView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume, so returning from the settings screen after granting the
        // permission loads the list.
        if(hasReadStoragePermission()) {
            loadFileGroups();
        } else {
            super.showAlert(R.string.no_read_external_storage_permission, R.string.to_grant_permission,
                    (dialog, which) -> openAppSettings(), (dialog, which) -> finish());
        }
    }
}
