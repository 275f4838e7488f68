/*
 * Shows a dialog that adds or edits a GATT service, given as a UUID and a primary or secondary
 * type. Call setService before show() to edit; otherwise the dialog adds. On OK, the UUID is
 * checked for format and for an existing service with the same UUID and type. The listener then
 * receives a new or updated GattService, whose name holds the UUID.
 */
package ble.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.util.DisplayUtils;
import ble.model.GattService;
import com.telvitor.slaver.BleUtils;
import com.telvitor.ble_datatrans.R;

public class ServiceDialog extends Dialog implements View.OnClickListener {

    private ServiceSaveListener listener;
    private EditText nameEdit;
    private Spinner typeSpinner;
    /**
     * Null means add mode; otherwise this instance is updated in place.
     */
    private GattService service;

    public ServiceDialog(Context context, ServiceSaveListener saveListener) {
        super(context);
        this.listener = saveListener;
    }

    /**
     * Loads all stored services on each call and relies on GattService equality for a match.
     */
    private boolean isDuplicateService(String serviceUuid, int type) {
        GattService service = new GattService(serviceUuid, type);
        return BleUtils.loadServices(getContext()).contains(service);
    }

    public ServiceDialog setService(GattService service) {
        this.service = service;
        return this;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_ok) {
            String uuid = nameEdit.getText().toString().trim();
            // The spinner position is used as the type value: 0 for primary and 1 for secondary,
            // following the adapter's array order.
            int type = typeSpinner.getSelectedItemPosition();
            // Errors keep the dialog open. The duplicate check is skipped when editing with an
            // unchanged UUID and type, so an entry does not clash with itself.
            if (!BleUtils.isUuid(uuid)) {
                nameEdit.setError(getContext().getString(R.string.invalid_uuid));
                return;
            } else if ((service == null || !service.equals(new GattService(uuid, type)))
                    && isDuplicateService(uuid, type)) {
                nameEdit.setError(getContext().getString(R.string.service_exists));
                return;
            }
            dismiss();
            if (listener != null) {
                // The UUID is stored as the service name, which CharacteristicDialog matches
                // against its service UUID.
                if(service==null)
                service= new GattService(uuid, type);
                service.setType(type);
                service.setName(uuid);
                listener.onSave(service);
            }
        }
        if (view.getId() == R.id.button_cancel)
            dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_service);
        // Width is set to 90% of the screen width after the content view is set.
        getWindow().getAttributes().width = (int) (DisplayUtils.getScreenWidth(getContext()) * 0.9F);
        nameEdit = (EditText) findViewById(R.id.edit_uuid);
        typeSpinner = (Spinner) findViewById(R.id.spinner_service_type);
        typeSpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item,
                new String[]{"Service Type Primary", "Service Type Secondary"}));
        if (service == null){
            ((TextView) findViewById(R.id.text_title)).setText(R.string.add_service);
            nameEdit.setText("00001000-0000-1000-8000-00805f9b34fb");
        }else {
            ((TextView) findViewById(R.id.text_title)).setText(R.string.edit_service);
            nameEdit.setText(service.getName());
            // Maps the stored type back to a spinner position, so type must be 0 or 1.
            typeSpinner.setSelection(service.getType());
        }

        findViewById(R.id.button_ok).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);
    }

    public interface ServiceSaveListener {
        void onSave(GattService newService);
    }
}
