/*
 * Groups GattEntry children under a service name and an int type, where type 0 reads as Primary
 * and 1 as Secondary; services compare equal by name.
 */
package ble.model;

import java.util.ArrayList;
import java.util.List;

public class GattService {
    private String name;
    private int type;
    private final List<GattEntry> children = new ArrayList<>();

    public GattService(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public void addChild(GattEntry gattEntry) {
        // contains relies on GattEntry.equals, so a second entry with the same UUID is ignored
        // even if its other fields differ.
        if (!children.contains(gattEntry)) {
            children.add(gattEntry);
        }
    }

    public List<GattEntry> getChildren() {
        // Returns the live list, so changes made through it skip the duplicate check.
        return children;
    }

    public int getType() {
        return type;
    }

    public String describeType() {
        int i = type;
        return i != 0 ? i != 1 ? "Unknown Service Type" : "Secondary" : "Primary";
    }

    public String getName() {
        return name;
    }

    public void setType(int i) {
        type = i;
    }

    public void setName(String str) {
        name = str;
    }

    public boolean equals(Object obj) {
        if (obj instanceof GattService) {
            return name.equals(((GattService) obj).getName());
        }
        return super.equals(obj);
    }
}
