package listener;

import connection.ConnectionListener;

/**
 * Combines device-event and connection callbacks into one listener type.
 */
public interface DeviceListener extends DeviceEventListener, ConnectionListener {
}
