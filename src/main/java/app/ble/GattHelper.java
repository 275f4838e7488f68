/*
 * Looks up a GATT characteristic by service UUID and then characteristic UUID. It returns null
 * when any argument is null or the service is absent; otherwise it returns whatever the service
 * lookup gives.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public abstract class GattHelper {
  public static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt bluetoothGatt, UUID serviceUuid, UUID characteristicUuid) {
    if (bluetoothGatt == null || serviceUuid == null || characteristicUuid == null) {
      return null;
    }
    BluetoothGattService service = bluetoothGatt.getService(serviceUuid);
    if (service != null) {
      return service.getCharacteristic(characteristicUuid);
    }
    return null;
  }
}
