/*
 * Shows one GATT characteristic of the device held by the shared LeProxy and lets the user read,
 * write and subscribe to it. onCreate registers a GATT callback and resolves the characteristic
 * from the service and characteristic UUIDs in the launching intent. It then fills the info text
 * and shows only the sections that the property bits allow. Writes start either from
 * HexInputActivity, coming back through onActivityResult, or from tapping a stored hex record.
 * GATT events are filtered by characteristic UUID and posted as numbered messages to a Handler,
 * which updates the record lists, the value text and the connection state.
 */
package com.android.jlightblue.ui;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.jlightblue.R;
import com.telvitor.base_lib.ui.HexInputActivity;
import com.telvitor.base_lib.ui.TxtActivity;
import com.telvitor.base_lib.widgets.NoScrollGridView;
import com.telvitor.ble_datatrans.ui.PreferencesActivity;

import app.ble.ui.DataRecordAdapter;
import app.ble.ui.DescriptorAdapter;
import app.gatt.GattUuids;
import app.bluetooth2.LeProxy;
import ble3.BleGattCallback;
import gatt.GattParser;
import app.util.HexUtil;
import oad.MessageSender;
import app.ble.util.PrefsUtils;
import ble2.BleUuids;
import app.util.TimeUtils;
import app.util.ToastUtils;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import base.BaseActivity;

public class CharacteristicDetailsActivity extends BaseActivity {

	/**
	 * Process-wide instance from LeProxy.getInstance; its GATT connection is the one this screen
	 * works on, and its callback list is where gattCallback is added in onCreate and removed in
	 * onDestroy.
	 */
	private LeProxy bleManager;
	/**
	 * Stays null when there is no GATT connection, the service is missing or the characteristic is
	 * missing; setupViews and onCreateOptionsMenu check for null, and the callbacks check it
	 * before posting value messages.
	 */
	private BluetoothGattCharacteristic characteristic;

	/**
	 * Created only in loadCharacteristicFromIntent once the characteristic is found; setupViews
	 * reads its count to decide whether the descriptor section shows.
	 */
	private DescriptorAdapter descriptorAdapter;
	/**
	 * Holds hex records the user wrote; created in setupViews, so it stays null when
	 * characteristic is null.
	 */
	private DataRecordAdapter hexValueAdapter;
	/**
	 * Receives successful write echoes (message 7), while decimalValueAdapter receives read
	 * results (message 6).
	 */
	private DataRecordAdapter textValueAdapter;
	private DataRecordAdapter decimalValueAdapter;
	/**
	 * Shows only the latest notification or indication; each one replaces the text.
	 */
	private TextView valueView;
	/**
	 * True only for primaryCharUuids[0] with the "encode" preference set; passed to every write
	 * and lowers the hex input limit from 40 to 34.
	 */
	private boolean encodeEnabled = false;

	/**
	 * Created during construction with the no-argument Handler constructor, so it is bound to the
	 * main thread's looper and the UI updates posted from gattCallback run there.
	 */
	private Handler handler = new CharacteristicMessageHandler();
	/**
	 * Outer-activity reference used as a Context inside the anonymous listeners, where this refers
	 * to the listener.
	 */
	private CharacteristicDetailsActivity activity2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.characteristic_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		activity2 = this;

		bleManager = LeProxy.getInstance(this);
		// Registered before loadCharacteristicFromIntent, which may issue a descriptor read, so
		// the callback is already in place when that result comes back.
		bleManager.addCallback(gattCallback);

		// Order matters: this sets characteristic and descriptorAdapter, which
		// showCharacteristicInfo and setupViews then read; it may call finish, but the remaining
		// steps still run and handle the null characteristic.
		loadCharacteristicFromIntent();
		showCharacteristicInfo();
		setupViews();
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {

		// The control menu is inflated only for the two primary characteristic UUIDs, compared as
		// strings; other characteristics get no settings or about items.
		if (characteristic != null) {
			String uuid = characteristic.getUuid().toString();

			if (BleUuids.primaryCharUuids[0].toString().equals(uuid)
					|| BleUuids.primaryCharUuids[1].toString().equals(uuid)) {
				getMenuInflater().inflate(R.menu.character_control, menu);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration from onCreate so GATT events stop reaching this finished
		// screen's handler.
		bleManager.removeCallback(gattCallback);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			// These two items exist only when onCreateOptionsMenu inflated character_control.
			case R.id.menu_settings:
				startActivity(new Intent(this, TxtActivity.class));
				break;
			case R.id.menu_about:
				PreferencesActivity.start(this);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recomputed on every resume so a change to the "encode" preference made on another screen
		// takes effect on return; it stays false for any other characteristic, including
		// primaryCharUuids[1].
		encodeEnabled = (characteristic != null
				&& BleUuids.primaryCharUuids[0].toString().equals(characteristic.getUuid().toString())
				&& PrefsUtils.getPrefBoolean(CharacteristicDetailsActivity.this, "encode", false));
	}

	/**
	 * Receives the hex string entered in HexInputActivity and writes it
	 * to the characteristic.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Only a RESULT_OK result carries data. Request 55 appends a new record and request 66
		// replaces the selected one. Both write the same bytes without waiting for the write
		// result.
		if (resultCode == Activity.RESULT_OK) {
			// The intent is read only after the RESULT_OK check, since a cancelled activity may
			// return no data; a missing or empty string skips everything.
			String hexString = data.getStringExtra("extra_hex_string");
			if (!TextUtils.isEmpty(hexString)) {
				byte[] value;
				try {
					value = HexUtil.hexToBytes(hexString);
				} catch (IllegalArgumentException e) {
					// Malformed hex is refused: nothing is recorded or written.
					ToastUtils.showToast(this, getString(R.string.invalid_hex, hexString));
					return;
				}
				// 55 is the code the hex_message_button click uses; the record is added before the
				// write is requested, so it appears in the list even if the write later fails.
				if (requestCode == 55) {
					hexValueAdapter.addRecord(value);
					bleManager.writeCharacteristicBytes(characteristic, value, encodeEnabled);
				} else if (requestCode == 66) {
					// Unlike request 55, the adapter receives the hex string rather than the
					// parsed bytes.
					hexValueAdapter.updateSelectedData(hexString);
					bleManager.writeCharacteristicBytes(characteristic, value, encodeEnabled);
				}
			}
		}
		// super receives every result, including ones not handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showCharacteristicInfo(){
		String name = "";
		String uuid = "";
		String properties = "";
		String valueFormat = "";

		// With no characteristic all four fields stay empty and the info text shows the bold
		// labels with nothing after them.
		if (characteristic != null){
			uuid = characteristic.getUuid().toString();
			name = GattUuids.lookupName(uuid, "Unknown Characteristic");

			// The raw bitmask, e.g. 0x12 for PROPERTY_READ (0x02) plus PROPERTY_NOTIFY (0x10), is
			// turned into text by GattParser.
			properties = GattParser.describeProperties(characteristic.getProperties());
			valueFormat = GattParser.getFormat(characteristic);
		}

		// Same four-line template as setUserDescription, which later replaces the name with the
		// text read from the descriptor.
		String description = String.format(Locale.US,
				"<b>User Description: </b>%s<br>" +
						"<b>UUID: </b>%s<br>" +
						"<b>Properties: </b>%s<br>" +
						"<b>Value Format: </b>%s",
				name, uuid, properties, valueFormat);

		Spanned result = Html.fromHtml(description);
		TextView infoView = (TextView) findViewById(R.id.char_info);
		infoView.setText(result);
	}


	private void loadCharacteristicFromIntent(){
		// Both UUIDs come from Serializable extras set by the launching screen and are passed on
		// unchecked.
		UUID servUuid = (UUID) this.getIntent().getSerializableExtra("com.android.jlightblue.EXTRA_SERV_UUID");
		UUID charUuid = (UUID) this.getIntent().getSerializableExtra("com.android.jlightblue.EXTRA_CHAR_UUID");

		// A null GATT means no connection: the state text reads Disconnected and characteristic
		// stays null.
		BluetoothGatt gatt = bleManager.getGatt();

		setConnectionStateText(gatt != null);

		if (gatt != null){
			getSupportActionBar().setTitle(gatt.getDevice().getName());
			getSupportActionBar().setSubtitle(gatt.getDevice().getAddress());

			BluetoothGattService service =  gatt.getService(servUuid);
			// A missing service leaves characteristic null without closing the screen; only a
			// missing characteristic inside a found service calls finish.
			if (service != null){
				characteristic =  service.getCharacteristic(charUuid);
				if (characteristic == null){
					// go back to previous activity
					this.finish();
				}else{
					descriptorAdapter = new DescriptorAdapter(this, characteristic);

					int charProp = characteristic.getProperties();
					// Each flag tests one property bit: PROPERTY_WRITE 0x08,
					// PROPERTY_WRITE_NO_RESPONSE 0x04, PROPERTY_SIGNED_WRITE 0x40.
					boolean charWrite = (BluetoothGattCharacteristic.PROPERTY_WRITE & charProp) == BluetoothGattCharacteristic.PROPERTY_WRITE;
					boolean charWriteSign = (BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE & charProp) ==
							BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE;
					boolean charWriteNoResp = (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE & charProp)
							== BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
					// Priority is no-response, then signed, then default. Example: properties 0x0C
					// carry both WRITE and WRITE_NO_RESPONSE, so the write type becomes
					// WRITE_TYPE_NO_RESPONSE. With none of the three bits the write type is left
					// unchanged.
					if (charWriteNoResp) {
						characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					} else if (charWriteSign) {
						characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_SIGNED);
					} else if (charWrite) {
						characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					}

					// read user description if it exists
					BluetoothGattDescriptor userDescription = characteristic.getDescriptor(GattUuids.configDescriptorUuid);
					// The read is asynchronous; its result arrives in
					// gattCallback.onDescriptorRead, which checks the same UUID and posts message
					// 9 to update the shown description.
					if (userDescription != null) {
						gatt.readDescriptor(userDescription);
					}
				}
			}
		}

	}


	private void setupViews(){
		// Without a characteristic no adapters or listeners are set up, so the lists and buttons
		// stay inert.
		if (characteristic == null) {
			return;
		}

		// set up adapter for data record view
		NoScrollGridView hexRecordListView =  (NoScrollGridView) findViewById(R.id.byte_array_list);
		hexValueAdapter = new DataRecordAdapter(this, 1);
		hexRecordListView.setAdapter(hexValueAdapter);
		// Only the hex list gets the item listener, so only its rows can be tapped to resend.
		hexRecordListView.setOnItemClickListener(itemClickListener);

		NoScrollGridView textGridView = (NoScrollGridView) findViewById(R.id.text_list);
		textValueAdapter = new DataRecordAdapter(this, 2);
		textGridView.setAdapter(textValueAdapter);

		NoScrollGridView decimalGridView = (NoScrollGridView) findViewById(R.id.decimal_list);
		decimalValueAdapter = new DataRecordAdapter(this, 3);
		decimalGridView.setAdapter(decimalValueAdapter);


		LinearLayout writeView = (LinearLayout) findViewById(R.id.write_record_item);
		LinearLayout readView = (LinearLayout) findViewById(R.id.read_record_item);
		LinearLayout notifyView = (LinearLayout) findViewById(R.id.notify_record_item);
		LinearLayout indicateView = (LinearLayout) findViewById(R.id.indicate_record_item);
		LinearLayout descriptorView = (LinearLayout) findViewById(R.id.descriptor_record_item);

		int charProp = characteristic.getProperties();

		boolean charWrite = (BluetoothGattCharacteristic.PROPERTY_WRITE & charProp) == BluetoothGattCharacteristic.PROPERTY_WRITE;
		boolean charWriteSign = (BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE & charProp) ==
				BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE;
		boolean charWriteNoResp = (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE & charProp)
				== BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

		// The write section shows for any of the three write kinds; the hex button gets its
		// listener only here, so a non-writable characteristic never opens the hex input.
		if (charWrite || charWriteNoResp || charWriteSign){
			writeView.setVisibility(View.VISIBLE);
			findViewById(R.id.hex_message_button).setOnClickListener(clickListener);
		}else{
			writeView.setVisibility(View.GONE);
		}

		if ((BluetoothGattCharacteristic.PROPERTY_READ & charProp) == BluetoothGattCharacteristic.PROPERTY_READ){
			readView.setVisibility(View.VISIBLE);
		}else{
			readView.setVisibility(View.GONE);
		}

		if ((BluetoothGattCharacteristic.PROPERTY_NOTIFY & charProp) == BluetoothGattCharacteristic.PROPERTY_NOTIFY){
			notifyView.setVisibility(View.VISIBLE);

			// No descriptor is read here; the toggle starts from the value cached on the
			// descriptor object, and a null value compares unequal, so the toggle starts off.
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattUuids.notifyDescriptorUuid);

			boolean isCharNotify = (descriptor != null
					&& Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));

			boolean notifyChecked = (isCharNotify == true);
			ToggleButton notifyToggle = (ToggleButton) findViewById(R.id.notify_toggle);
			notifyToggle.setChecked(notifyChecked);
			// The listener is attached after setChecked, so setting the initial state does not
			// call setCharacteristicNotification.
			notifyToggle.setOnCheckedChangeListener(checkedChangeListener);

		}else{
			notifyView.setVisibility(View.GONE);
		}

		// Only visibility is set for indication; no toggle is wired for it here.
		if ((BluetoothGattCharacteristic.PROPERTY_INDICATE & charProp) == BluetoothGattCharacteristic.PROPERTY_INDICATE){
			indicateView.setVisibility(View.VISIBLE);
		}else{
			indicateView.setVisibility(View.GONE);
		}

		// descriptorAdapter is non-null here because it is created whenever characteristic is.
		if (descriptorAdapter.getCount() > 0){
			descriptorView.setVisibility(View.VISIBLE);
		}else{
			descriptorView.setVisibility(View.GONE);
		}

		valueView = (TextView) findViewById(R.id.current_value);
		// Both read buttons get the listener regardless of the property bits.
		findViewById(R.id.read_button).setOnClickListener(clickListener);
		findViewById(R.id.enable_read_button).setOnClickListener(clickListener);


		// set up descriptor list view
		ListView descripListView = (ListView) findViewById(R.id.descriptor_list);
		descripListView.setAdapter(descriptorAdapter);
	}


	private void setConnectionStateText(boolean isConnected){
		// The flag comes from loadCharacteristicFromIntent (GATT present) and from handler
		// messages 1 and 3.
		String strState = (isConnected) ? "Connected" : "Disconnected";
		Spanned result = Html.fromHtml(String.format(Locale.ROOT, "<b>State: </b>%s", strState));
		TextView infoView = (TextView) findViewById(R.id.conn_state);
		infoView.setText(result);
	}

	/**
	 * This is just to set the displayed description; it will not work
	 * in updating the user description descriptor value.
	 *
	 * @param description String
	 */
	private void setUserDescription(String description){
		// characteristic is non-null here because message 9 is only posted after gattCallback
		// checks it.
		String uuid = characteristic.getUuid().toString();
		String properties = GattParser.describeProperties(characteristic.getProperties());
		String valueFormat = GattParser.getFormat(characteristic);

		// Formats with the default locale, unlike showCharacteristicInfo; with only %s string
		// arguments the output is the same.
		String fullDescription = String.format(Locale.getDefault(),
				"<b>User Description: </b>%s<br>" +
						"<b>UUID: </b>%s<br>" +
						"<b>Properties: </b>%s<br>" +
						"<b>Value Format: </b>%s",
				description, uuid, properties, valueFormat);

		Spanned result = Html.fromHtml(fullDescription);

		TextView infoView = (TextView) findViewById(R.id.char_info);
		infoView.setText(result);
	}

	/**
	 * Codes 1 and 3 come from onServicesDiscovered and onDisconnected; 6, 7, 8 and 9 come from the
	 * read, write, change and descriptor callbacks. Any other code is ignored.
	 */
	private class CharacteristicMessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 1:
					setConnectionStateText(true);
					break;
				case 3:
					setConnectionStateText(false);
					break;
				case 6: // read value
					byte[] hexValue = msg.getData().getByteArray("extra_value");
					appendValueToAdapter(decimalValueAdapter, hexValue);
					break;
				case 7: // written value
					byte[] textValue = msg.getData().getByteArray("extra_value");
					appendValueToAdapter(textValueAdapter, textValue);
					break;
				case 8: // notification
					byte[] newValue = msg.getData().getByteArray("extra_value");
					showNewValue(valueView, newValue);
					break;
				case 9: // characteristic user description; updated when read
					byte[] description = msg.getData().getByteArray("extra_value");
					if (description != null){
						// Decodes the descriptor bytes with the platform default charset.
						String desc = new String(description);
						setUserDescription(desc);
					}
					break;
			}
		}
	}


	private void appendValueToAdapter(DataRecordAdapter adapter, byte[] data){
		// Each call appends a new record to the given list.
		adapter.addRecord(data);

		StringBuilder builder = new StringBuilder();
		builder.append(TimeUtils.formatNow("yyyy-MM-dd HH:mm:ss.SSS")).append("\n");
		builder.append(HexUtil.toHexString(data)).append("\n");
		String stringValue = new String(data);
	}

	/**
	 * Replaces rather than appends: the view holds only the newest value, with a timestamp line
	 * above its hex form.
	 */
	private void showNewValue(TextView valueView, byte[] value){
		StringBuilder builder = new StringBuilder();
		builder.append(TimeUtils.formatNow("yyyy-MM-dd HH:mm:ss.SSS")).append("\n");
		builder.append(HexUtil.toHexString(value));

		String text = builder.toString();
		valueView.setText(text);
	}

	/**
	 * Listener for button click.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()){
				case R.id.read_button:
					// read_button and enable_read_button call two different LeProxy methods; only
					// the second reports a result, and success relabels the pressed button.
					bleManager.readGattCharacteristic(characteristic);
					break;
				case R.id.enable_read_button:
					boolean success = bleManager.readCharacteristicValue(characteristic);
					if (success) {
						((TextView) view).setText("Enabled");
					}
					break;
				case R.id.hex_message_button:
					Intent hexIntent = new Intent(activity2, HexInputActivity.class);
					// The limit is 34 with encoding on and 40 otherwise; request code 55 routes
					// the result to the append branch of onActivityResult.
					hexIntent.putExtra("extra_max_length", (encodeEnabled) ? 34 : 40);
					startActivityForResult(hexIntent, 55);
					break;
			}
		}
	};

	/**
	 * Listener for setting/clearing CCC
	 */
	private final  CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {

			switch (compoundButton.getId()){
				case R.id.notify_toggle:
					boolean success = bleManager.setCharacteristicNotification(characteristic, bChecked);
					Log.i("CharDetailsActivity", bChecked +"<->" + success);
					break;
			}
		}
	};


	/**
	 * Listener to attach to hex byte array packets. A click refreshes the
	 * packet's timestamp and writes its value again.
	 */
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
			// The id check limits the listener to the hex list.
			if (adapterView.getId() == R.id.byte_array_list) {
				DataRecordAdapter.Record record = hexValueAdapter.getItem(position);
				// Refreshes the timestamp and redraws the list before resending, through
				// writeCommandWithInit rather than the writeCharacteristicBytes call used for new
				// input.
				record.refreshTimestamp();
				hexValueAdapter.notifyDataSetChanged();

				// Resends the stored bytes, as new input is written.
				bleManager.writeCommandWithInit(characteristic, record.getData(), encodeEnabled);
			}
		}
	};

	/**
	 * Forwards GATT events concerning this characteristic to the handler.
	 */
	private final BleGattCallback gattCallback = new BleGattCallback() {

		// Each value callback compares UUID strings with this screen's characteristic and, on a
		// match, puts the value in a Bundle under "extra_value" and hands it to MessageSender with
		// a message code, so the view updates run on the handler's thread.
		@Override
		public void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic) {
			// Matches on the characteristic UUID alone. Neither the address nor the owning service
			// is compared. Only successful reads arrive here.
			if (CharacteristicDetailsActivity.this.characteristic != null && characteristic.getUuid().toString()
					.equals(CharacteristicDetailsActivity.this.characteristic.getUuid().toString())) {

				Bundle bundle = new Bundle();
				bundle.putByteArray("extra_value", characteristic.getValue());
				MessageSender.send(handler, 6, bundle);
			}
		}

		@Override
		public void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status) {

			// Unlike reads, writes are also filtered on status, so a failed write produces no
			// record.
			if (status == BluetoothGatt.GATT_SUCCESS && CharacteristicDetailsActivity.this.characteristic != null
					&& characteristic.getUuid().toString()
					.equals(CharacteristicDetailsActivity.this.characteristic.getUuid().toString())){
				Bundle bundle = new Bundle();
				bundle.putByteArray("extra_value", characteristic.getValue());
				MessageSender.send(handler, 7, bundle);
			}
		}

		/** indication or notification */
		@Override
		public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {

			// Any matching notification or indication becomes message 8 and replaces the current
			// value text.
			if (CharacteristicDetailsActivity.this.characteristic != null && characteristic.getUuid().toString()
					.equals(CharacteristicDetailsActivity.this.characteristic.getUuid().toString())){
				Bundle bundle = new Bundle();
				bundle.putByteArray("extra_value", characteristic.getValue());
				MessageSender.send(handler, 8, bundle);
			}
		}

		@Override
		public void onDisconnected(String address) {
			// Sent for any address, with no characteristic check.
			handler.sendEmptyMessage(3);
		}

		// this is for updating user descriptor
		@Override
		public void onDescriptorRead(String address, BluetoothGattDescriptor descriptor, int status) {

			// Requires success, the configDescriptorUuid descriptor and an owning characteristic
			// with this screen's UUID; this answers the read issued in
			// loadCharacteristicFromIntent.
			if (status == BluetoothGatt.GATT_SUCCESS
					&& CharacteristicDetailsActivity.this.characteristic != null
					&& GattUuids.configDescriptorUuid.toString().equals(descriptor.getUuid().toString())
					&& descriptor.getCharacteristic().getUuid().toString()
					.equals(CharacteristicDetailsActivity.this.characteristic.getUuid().toString()))

			{
				Bundle bundle = new Bundle();
				bundle.putByteArray("extra_value", descriptor.getValue());
				MessageSender.send(handler, 9, bundle);
			}
		}

		@Override
		public void onServicesDiscovered(String address) {
			// Service discovery flips the state text to Connected via message 1.
			handler.sendEmptyMessage(1);
		}
	};

}
