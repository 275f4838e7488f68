/*
 * Holds the OAD service UUID and its control, response and data characteristic UUIDs, which
 * PhyOadProxy looks up and matches against.
 */
package ble.phyoad;

import java.util.UUID;

abstract class OadUuids {

    static final UUID oadServiceUuid = UUID.fromString("5833ff01-9b8b-5191-6142-22a4536ef123");
    static final UUID controlCharUuid = UUID.fromString("5833ff02-9b8b-5191-6142-22a4536ef123");
    static final UUID responseCharUuid = UUID.fromString("5833ff03-9b8b-5191-6142-22a4536ef123");
    static final UUID dataCharUuid = UUID.fromString("5833ff04-9b8b-5191-6142-22a4536ef123");

}
