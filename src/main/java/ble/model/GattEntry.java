/*
 * Holds one GATT entry's address, UUID, name and two ints, length and offset, all settable after
 * construction except the address. Equality is decided by UUID alone, which is what lets
 * GattService drop repeated entries.
 */
package ble.model;

public class GattEntry {
    private int length, offset;
    private String name, address, uuid;

    /**
     * The third argument is stored as length and the fourth as offset.
     */
    public GattEntry(String address, String uuid, int tenantId, int serviceOrder) {
        this.address = address;
        this.uuid = uuid;
        this.length = tenantId;
        this.offset = serviceOrder;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;   
    }

    public String getUuid() {
        return uuid;
    }

    public boolean equals(Object o) {
        if (o instanceof GattEntry) {
            return ((GattEntry)o).uuid.equals(uuid);
        }
        return super.equals(o);
    }

    public void setOffset(int i) {
        offset = i;
    }

    public void setLength(int i) {
        length = i;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
