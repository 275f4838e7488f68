/*
 * Builds the peripheral's GATT layout from a JSON list of GattService objects kept in default
 * shared preferences, and falls back to a built-in layout when nothing is saved. The built-in
 * layout is one primary service with five characteristics. loadServices parses the JSON into
 * GattService models, and createServices turns those models into Android BluetoothGattService
 * objects with description and client-config descriptors. getPrimaryUuid picks the service UUID to
 * advertise from that result. saveJson and resetServices write the preference key that
 * readSavedJson reads, so later loads see the new layout.
 */
package com.telvitor.slaver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import ble.model.GattEntry;
import ble.model.GattService;
import app.gatt.GattUuids;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public abstract class BleUtils {
  /**
   * Characteristic UUIDs for the default layout. The array index selects the name, properties and
   * permissions in buildDefaultJson, so reordering entries changes which role each UUID gets, and
   * an index past 4 gets a null name and zero properties and permissions.
   */
  static final String[] serviceUuids = {
      "00001001-0000-1000-8000-00805f9b34fb",
      "00001002-0000-1000-8000-00805f9b34fb",
      "00001003-0000-1000-8000-00805f9b34fb",
      "00001004-0000-1000-8000-00805f9b34fb",
      "00001005-0000-1000-8000-00805f9b34fb"
  };

  /**
   * True only when every bit of flag is set in value. For example, the default RX properties are
   * 0x02|0x04|0x08|0x10 = 0x1E, so hasFlag(0x1E, PROPERTY_NOTIFY 0x10) is true and hasFlag(0x1E,
   * PROPERTY_INDICATE 0x20) is false.
   */
  public static boolean hasFlag(int value, int flag) {
    return (value & flag) == flag;
  }

  /**
   * Serialises the built-in layout as a one-element JSON array, the same shape loadServices
   * expects, so the default goes through the same parse path as saved settings.
   */
  private static String buildDefaultJson() {
    GattService gattService = new GattService("00001000-0000-1000-8000-00805f9b34fb", BluetoothGattService.SERVICE_TYPE_PRIMARY);
    for (int i = 0; i < serviceUuids.length; i++) {
      String charactName = null;
      int charactProperties = 0;
      int charactPermissions = 0;
      switch (i) {
        case 0:
          charactName = "RX";
          charactProperties = BluetoothGattCharacteristic.PROPERTY_READ
              | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
              | BluetoothGattCharacteristic.PROPERTY_WRITE
              | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
          charactPermissions = BluetoothGattCharacteristic.PERMISSION_READ
              | BluetoothGattCharacteristic.PERMISSION_WRITE;
          break;
        case 1:
          charactName = "TX";
          charactProperties = BluetoothGattCharacteristic.PROPERTY_READ
              | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
          charactPermissions = BluetoothGattCharacteristic.PERMISSION_READ;
          break;
        case 2:
          charactName = "REG_WRITE";
          charactProperties = BluetoothGattCharacteristic.PROPERTY_WRITE;
          charactPermissions = BluetoothGattCharacteristic.PERMISSION_WRITE;
          break;
        case 3:
          charactName = "REG_READ";
          charactProperties = BluetoothGattCharacteristic.PROPERTY_READ;
          charactPermissions = BluetoothGattCharacteristic.PERMISSION_READ;
          break;
        case 4:
          charactName = "REG";
          charactProperties = BluetoothGattCharacteristic.PROPERTY_READ
              | BluetoothGattCharacteristic.PROPERTY_WRITE;
          charactPermissions = BluetoothGattCharacteristic.PERMISSION_READ
              | BluetoothGattCharacteristic.PERMISSION_WRITE;
          break;
      }
      // Properties and permissions go into GattEntry's third and fourth constructor arguments, and
      // createServices reads them back through getLength and getOffset.
      GattEntry gattEntry = new GattEntry(gattService.getName(),
          serviceUuids[i],
          charactProperties,
          charactPermissions);
      gattEntry.setName(charactName);
      gattService.addChild(gattEntry);
    }
    // 构建serviceList
    List<GattService> gattServices = new ArrayList<>();
    gattServices.add(gattService);
    return toJson(gattServices);
  }

  /**
   * Uses the saved JSON if there is any, otherwise the default. The array is parsed element by
   * element, so a parse failure is printed and the services parsed so far, possibly none, are
   * returned instead of an exception.
   */
  public static List<GattService> loadServices(Context context) {
    String json = readSavedJson(context);
    if (null == json) {
      json = buildDefaultJson();
    }
    List<GattService> dstServices = new ArrayList<>();
    try {
      Gson gson = new Gson();
      ArrayList<JsonElement> gattServiceList = gson.fromJson(json, new TypeToken<ArrayList<JsonElement>>() {
      }.getType());
      for (JsonElement gattServiceElement : gattServiceList) {
        dstServices.add(gson.fromJson(gattServiceElement, GattService.class));
      }
      Log.e("UuidSettings", "### parseGattServiceBeanFromJsonString() - " + json.length());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return dstServices;
  }

  /**
   * Converts each loaded model into a platform service whose UUID is the GattService name.
   * UUID.fromString throws IllegalArgumentException for a name or entry UUID that is not in UUID
   * form, and that exception is not caught here.
   */
  static List<BluetoothGattService> createServices(Context context) {
    List<BluetoothGattService> services = new ArrayList<>();
    for (GattService gattService : loadServices(context)) {
      BluetoothGattService service = new BluetoothGattService(UUID.fromString(gattService.getName()),
          gattService.getType());
      for (GattEntry gattEntry : gattService.getChildren()) {
        // getLength carries the property bits and getOffset the permission bits, matching how
        // buildDefaultJson stored them.
        int properties = gattEntry.getLength();
        int permissions = gattEntry.getOffset();
        BluetoothGattCharacteristic charact = new BluetoothGattCharacteristic(
            UUID.fromString(gattEntry.getUuid()),
            properties,
            permissions);
        String entryName = gattEntry.getName();
        // A named entry gets a read-only user description descriptor holding the name's bytes in
        // the platform default charset.
        if (null != entryName) {
          BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(
              GattUuids.USER_DESCRIPTION_UUID,
              BluetoothGattDescriptor.PERMISSION_READ
          );
          descriptor.setValue(entryName.getBytes());
          charact.addDescriptor(descriptor);
        }
        // Notify or indicate characteristics get a readable and writable client configuration
        // descriptor, which a client writes to subscribe to updates.
        if (hasFlag(properties, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
            || hasFlag(properties, BluetoothGattCharacteristic.PROPERTY_INDICATE)) {
          BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(
              GattUuids.CLIENT_CONFIG_UUID,
              BluetoothGattDescriptor.PERMISSION_READ
                  | BluetoothGattDescriptor.PERMISSION_WRITE
          );
          charact.addDescriptor(descriptor);
        }
        service.addCharacteristic(charact);
      }
      services.add(service);
    }
    Log.i("UuidSettings", "### parseGattServiceFromJsonString() - 服务个数：" + services.size());
    return services;
  }

  private static String readSavedJson(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getString("server_uuid_settings_json_string", null);
  }

  /**
   * Returns the UUID of the first primary service in list order. If no service is primary or
   * loading produced no services, it returns the default service UUID. The whole service list is
   * rebuilt from preferences on each call.
   */
  static ParcelUuid getPrimaryUuid(Context context) {
    List<BluetoothGattService> services = createServices(context);
    ParcelUuid serviceUuid = ParcelUuid.fromString("00001000-0000-1000-8000-00805f9b34fb");
    for (BluetoothGattService s : services) {
      if (BluetoothGattService.SERVICE_TYPE_PRIMARY == s.getType()) {
        serviceUuid = ParcelUuid.fromString(s.getUuid().toString());
        break;
      }
    }
    return serviceUuid;
  }

  /**
   * Matches the whole string against the 8-4-4-4-12 hex-digit form in either letter case, so
   * braces or surrounding spaces make it fail.
   */
  public static boolean isUuid(String str) {
    return Pattern.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-" +
        "[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}", str);
  }

  /**
   * apply updates the in-memory preferences at once and writes to disk in the background, so a
   * following readSavedJson already sees the new value.
   */
  public static void saveJson(Context context, String json) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs
        .edit()
        .putString("server_uuid_settings_json_string", json)
        .apply();
  }

  /**
   * Overwrites any saved layout with the default and returns it parsed the same way loadServices
   * parses it.
   */
  public static List<GattService> resetServices(Context context) {
    saveJson(context, buildDefaultJson());
    return loadServices(context);
  }

  public static String toJson(Object object) {
    Gson gson = new Gson();
    return gson.toJson(object);
  }
}
