/*
 * Base class for Eddystone frames. Companion.extractServiceData returns the service data only when
 * the first advertised service UUID equals the fixed UUID string; otherwise it returns an empty
 * array. Factory.create dispatches on the first byte to the UID, URL, TLM or EID subclass and logs
 * other types. Each subclass constructor then reads fixed offsets from getServiceData() and calls
 * setFrameType. Until then, frameType stays -1.
 */
package app.beacon.frame;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import app.update.FileLogger;

import ble3.BeaconInfo;

import java.util.ArrayList;
import java.util.Collection;

public abstract class EddystoneFrame extends BeaconFrame
{
    private byte frameType = -1;
    private final byte[] serviceData;

	public EddystoneFrame(BluetoothDevice device, int rssi, byte[] scanRecord)
	{
		super(device, rssi, scanRecord);
		serviceData = parser.extractServiceData(scanRecord);
	}

	public static final Companion parser = new Companion();
	public long bytesToLong(byte[] byteArray)
	{
		// Reads the array as an unsigned big-endian number, so {0x01, 0x02} gives 258.
		long value = 0;
		int multiplier = byteArray.length;

		for (int i = 0, len = byteArray.length; i < len; ++i)
		{
			int shift = (multiplier - 1 - i) * 8;
			value += (long) (byteArray[i] & 0x000000FF) << shift;
		}
		return value;
	}

	public static final class Factory
	{
		public final EddystoneFrame create(
								BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			final byte[] serviceData = EddystoneFrame.parser.extractServiceData(scanRecord);
			// An empty array means no matching service data, so no Eddystone frame is made.
			if (!(serviceData.length == 0))
			{
				byte frameType = serviceData[0];
				if (frameType == (byte) 0)
					return serviceData.length >= 2 ? new EddystoneUid(device, rssi, scanRecord) : null;
				else if (frameType == (byte) 16)
					return serviceData.length >= 2 ? new EddystoneUrl(device, rssi, scanRecord) : null;
				else if (frameType == (byte) 32)
					return serviceData.length >= 2 && (serviceData[1] != (byte) 0 || serviceData.length >= 10)
							? new EddystoneTlm(device, rssi, scanRecord) : null;
				else if (frameType == (byte) 48)
					return serviceData.length >= 2 ? new EddystoneEid(device, rssi, scanRecord) : null;
				else
				{
					if (frameType == (byte) 64)
						FileLogger.logWarn("Eddystone", "Frame Type: RESERVED");
					else
						FileLogger.logWarn("Eddystone", "Frame Type: UNKNOWN [" + frameType + "]");
					return null;
				}
			}
			return null;
		}

		public Factory()
		{
			super();
		}
	}

	public static final class Companion
	{
		public final byte[] extractServiceData(byte[] scanRecord)
		{
			BeaconInfo info = BeaconInfo.parse(scanRecord);
			if (info != null)
			{
			   Collection uuids = info.getServiceUuids();
			   // Only the first UUID in the list is compared, so a record that lists the matching
			   // UUID second is not treated as Eddystone.
			   if ((uuids != null) && !uuids.isEmpty())
				   if ("0000feaa-0000-1000-8000-00805f9b34fb"
				                    .equals((((ArrayList) uuids).get(0)).toString())
				                                                                         )
				   {
					   byte[] data = info.getServiceData
							   ((ParcelUuid) ((ArrayList) uuids).get(0));
					   if (data != null)
						   return data;
				   }
			}

			// The empty array rather than null lets Factory.create test the length without a null
			// check.
			return new byte[0];
		}

		private Companion()
		{
			super();
		}
	}

	public final byte[] getServiceData()
	{
		return serviceData;
	}
    public void setFrameType(byte frameType)
    {
        this.frameType = frameType;
    }
}
