/*
 * Shows a dialog that adds a characteristic to a service or edits an existing one, with a name, a
 * UUID and two check-box grids for property and permission bits. Call setUuid (add) or
 * setCharacteristic (edit) before show(), because onCreate reads both fields to fill the header,
 * title and text fields. On OK, the UUID must be valid and must not already be used in the owning
 * service. The bit sets and texts are then written to a GattEntry, which is handed to the save
 * listener.
 */
package ble.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import app.util.DisplayUtils;
import ble.model.GattEntry;
import ble.model.GattService;
import com.telvitor.slaver.BleUtils;
import com.telvitor.ble_datatrans.R;

public class CharacteristicDialog extends Dialog implements View.OnClickListener {

    /**
     * When null, OK only validates and dismisses; nothing is built or saved.
     */
    private CharacteristicSaveListener listener;
    /**
     * Both adapters own the bit sets the user edits; onClick reads their selectedFlags directly.
     */
    private PropertyAdapter propertyAdapter;
    private PermissionAdapter permissionAdapter;
    /**
     * Null means add mode; otherwise this instance is mutated in place and passed back.
     */
    private GattEntry characteristic;
    /**
     * Service UUID: shown in the header, matched against service names in the duplicate check, and
     * passed to a new GattEntry.
     */
    private String uuid;
    private EditText nameEdit, uuidEdit;


    /**
     * @param flags Characteristic properties to default as selected
     */
    public CharacteristicDialog(Context context, int flags, int perms, CharacteristicSaveListener saveListener) {
        super(context);
        this.listener = saveListener;
        // The initial bits seed the check boxes, also in edit mode, where the entry's stored bits
        // are not read; e.g. flags 0x0A pre-checks read and write.
        propertyAdapter = new PropertyAdapter(flags);
        permissionAdapter = new PermissionAdapter(perms);
    }

    /**
     * Only the first stored service whose name equals this dialog's service UUID is searched, so a
     * UUID used under another service is not a duplicate.
     */
    private boolean isDuplicateUuid(String characUuid) {
        for (GattService service : BleUtils.loadServices(getContext())) {
            if (service.getName().equals(uuid)) {
                for (GattEntry characteristic : service.getChildren())
                    if (characteristic.getUuid().equals(characUuid))
                        return true;
                // only the first service with this UUID is checked
                break;
            }
        }
        return false;
    }

    public CharacteristicDialog setCharacteristic(GattEntry characteristic) {
        this.characteristic = characteristic;
        // In edit mode the service UUID comes from the entry's getAddress(), so setUuid is not
        // needed as well.
        this.uuid = characteristic.getAddress();
        return this;
    }

    //sets the UUID of the service the characteristic belongs to
    public CharacteristicDialog setUuid(String serviceUuid) {
        this.uuid = serviceUuid;
        return this;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_ok) {
            String characName = nameEdit.getText().toString().trim();
            String characUuid = uuidEdit.getText().toString().trim();
            int props = propertyAdapter.selectedFlags;
            int perms = permissionAdapter.selectedFlags;
            // The first failure leaves the dialog open with an error on the UUID field. The
            // duplicate check is skipped when editing with an unchanged UUID, so an entry can be
            // re-saved without clashing with itself.
            if (!BleUtils.isUuid(characUuid)) {
                uuidEdit.setError(getContext().getString(R.string.invalid_uuid));
                return;
            } else if ((characteristic == null || !characteristic.getUuid().equals(characUuid))
                    && isDuplicateUuid(characUuid)) {
                uuidEdit.setError(getContext().getString(R.string.uuid_exists));
                return;
            }
            // The dialog closes before the entry is built and the listener runs.
            dismiss();
            if (listener != null) {
                // Add mode builds a fresh entry; edit mode reuses the given one.
                if(characteristic ==null)
                    characteristic=new GattEntry(uuid,characUuid,props,perms);
                // A blank name keeps whatever name the entry already has.
                if (characName.length() > 0)
                    characteristic.setName(characName);
                characteristic.setUuid(characUuid);
                // Property bits are stored through setLength and permission bits through
                // setOffset.
                characteristic.setLength(props);
                characteristic.setOffset(perms);
                listener.onSave(characteristic);
            }
        }
        if (view.getId() == R.id.button_cancel) {
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_characteristic);
        // Width is set to 95% of the screen width on the window attributes, after the content view
        // is set.
        getWindow().getAttributes().width = (int) (DisplayUtils.getScreenWidth(getContext()) * 0.95F);
        nameEdit = findViewById(R.id.edit_name);
        uuidEdit = findViewById(R.id.edit_uuid);

        String serviceInfo = getContext().getString(R.string.service_uuid) + "\n" + uuid;
        ((TextView) findViewById(R.id.text_info)).setText(serviceInfo);

        if (characteristic == null) {
            ((TextView) findViewById(R.id.text_title)).setText(R.string.add_characteristic);
            // Add mode prefills a default UUID for the user to change.
            uuidEdit.setText("00001000-0000-1000-8000-00805f9b34fb");
        } else {
            ((TextView) findViewById(R.id.text_title)).setText(R.string.edit_characteristic);
            nameEdit.setText(characteristic.getName());
            uuidEdit.setText(characteristic.getUuid());
        }
        ((GridView) findViewById(R.id.grid_properties)).setAdapter(propertyAdapter);
        ((GridView) findViewById(R.id.grid_permissions)).setAdapter(permissionAdapter);
        findViewById(R.id.button_ok).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);
    }

    /**
     * Each constant is one bit of the property mask; declaration order sets the grid order and
     * name() sets the label.
     */
    private enum Property {
        broadcast(0x01),
        read(0x02),
        write_no_response(0x04),
        write(0x08),
        notify(0x10),
        indicate(0x20),
        signed_write(0x40),
        extended_props(0x80);
        int bitmask;

        Property(int bitMask) {
            this.bitmask = bitMask;
        }
    }


    /**
     * Each constant is one permission bit; 0x08 has no constant, so it can only be present if
     * passed in the constructor.
     */
    private enum Permission {
        read(0x01),
        read_encrypted(0x02),
        read_encrypted_mitm(0x04),
        write(0x10),
        write_encrypted(0x20),
        write_encrypted_mitm(0x40),
        write_signed(0x80),
        write_signed_mitm(0x100);
        int bitmask;

        Permission(int bitMask) {
            this.bitmask = bitMask;
        }
    }


    private class PropertyAdapter extends BaseAdapter {

        int selectedFlags;

        PropertyAdapter(int flags) {
            selectedFlags = flags;
        }

        @Override
        public Property getItem(int position) {
            return Property.values()[position];
        }

        @Override
        public int getCount() {
            return Property.values().length;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused as they are, so every grid cell is a CheckBox.
            if (convertView == null)
                convertView = new CheckBox(getContext());
            final Property property = getItem(position);
            ((CheckBox) convertView).setText(property.name());
            ((CheckBox) convertView).setChecked(BleUtils.hasFlag(selectedFlags, property.bitmask));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // XOR toggles one bit: 0x0A with notify (0x10) tapped becomes 0x1A, and a
                    // second tap gives 0x0A again.
                    selectedFlags ^= property.bitmask;
                    // Rebinding redraws every box from selectedFlags, so the boxes follow the
                    // mask.
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }

    private class PermissionAdapter extends BaseAdapter {

        int selectedFlags;

        PermissionAdapter(int flags) {
            selectedFlags = flags;
        }

        @Override
        public Permission getItem(int position) {
            return Permission.values()[position];
        }

        @Override
        public int getCount() {
            return Permission.values().length;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = new CheckBox(getContext());
            final Permission permission = getItem(position);
            ((CheckBox) convertView).setText(permission.name());
            ((CheckBox) convertView).setChecked(BleUtils.hasFlag(selectedFlags, permission.bitmask));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedFlags ^= permission.bitmask;
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }

    /**
     * Receives the new or mutated entry after a successful OK.
     */
    public interface CharacteristicSaveListener {
        void onSave(GattEntry characteristic);
    }
}
