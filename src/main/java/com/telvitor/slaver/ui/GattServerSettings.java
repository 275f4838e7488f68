/*
 * Lets the user edit the GATT service table shown in an expandable list: groups are services and
 * children are entries, both backed by GattServerAdapter. Tapping a child, or choosing edit from
 * the popup that a long press opens, brings up a CharacteristicDialog or a ServiceDialog. Each
 * dialog's save callback pushes the change back into the adapter. A long press also offers
 * deletion, and the options menu adds a new service or clears the whole table.
 */
package com.telvitor.slaver.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.PopupMenu;

import base.BaseActivity;

import ble.dialog.CharacteristicDialog;
import ble.dialog.ServiceDialog;
import ble.model.GattEntry;
import ble.model.GattService;

import gatt.GattServerAdapter;
import com.telvitor.ble_datatrans.R;

public class GattServerSettings extends BaseActivity implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener
{
    private ExpandableListView listView;
    private GattServerAdapter adapter;
    /**
     * Holds this activity so the anonymous listeners below can pass it as the Context for popups
     * and dialogs.
     */
    private GattServerSettings activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.peripheral_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_gatt_settings);

        activity = this;
        adapter = new GattServerAdapter(this);

        listView = (ExpandableListView) findViewById(R.id.gatt_list);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The long-click position is a flat row index across expanded groups, so it is
                // converted to a packed group/child position first; for a group header row the
                // child part comes back as -1.
                long packedPosition = listView.getExpandableListPosition(position);
                final int group = ExpandableListView.getPackedPositionGroup(packedPosition);
                final int child = ExpandableListView.getPackedPositionChild(packedPosition);

                //弹出菜单（删除/编辑）
                PopupMenu popupMenu = new PopupMenu(activity, view, Gravity.END);
                MenuInflater menuInflater = popupMenu.getMenuInflater();
                menuInflater.inflate(R.menu.gatt_list_popup, popupMenu.getMenu());

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Delete passes the child index as it is, so a long press on a group row
                        // reaches deleteEntry with child -1.
                        if (item.getItemId() == R.id.gatt_del_entry) {
                            adapter.deleteEntry(group, child);
                            return true;
                        } else if (item.getItemId() == R.id.gatt_dialog_entry) {
                            // A child of -1 marks a group header row, so the service dialog opens
                            // instead of the characteristic one.
                            if (child == -1) {
                                openGroupDialog(adapter.getGroup(group));
                            } else {
                                openChildDialog(adapter.getChild(group, child));
                            }
                            return true;
                        }
                        return false;
                    }
                });
                popupMenu.show();
                // Returning true consumes the long press so it is not also handled as a click.
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gatt_settings_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

        } else if (item.getItemId() == R.id.gatt_settings_add_service) {
            // A null service opens the dialog for adding a new service rather than editing an
            // existing one.
            openGroupDialog(null);

        } else if (item.getItemId() == R.id.gatt_settings_reset) {
            adapter.clear();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning false leaves the list's own expand/collapse handling in place when a group is
        // tapped.
        return false;  //展开与收起
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        //打开对话框
        openChildDialog(adapter.getChild(groupPosition, childPosition));
        return true;
    }

    //打开对话框
    private void openChildDialog(GattEntry entry) {
        // The dialog gets the entry's length and offset as constructor arguments, and the entry
        // itself through setCharacteristic before it is shown.
        new CharacteristicDialog(activity, entry.getLength(), entry.getOffset(), new CharacteristicDialog.CharacteristicSaveListener() {
            @Override
            public void onSave(GattEntry entry) {
                // After a save the list is told to redraw and then the adapter reloads its data.
                adapter.notifyDataSetChanged();
                adapter.reload();//重新载入
            }
        }).setCharacteristic(entry).show();
    }

    //打开对话框
    private void openGroupDialog(GattService service) {
        new ServiceDialog(activity, new ServiceDialog.ServiceSaveListener() {
            @Override
            public void onSave(GattService service) {
                // The saved service, whether new or edited, is handed to the adapter to update its
                // data.
                adapter.updateService(service);//更新数据项
            }
        }).setService(service).show();

    }
}
