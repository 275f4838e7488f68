/*
 * Classifies a device from its model-number string by matching known prefixes, falling back to
 * unknown when none match. The static parse method forwards to the single Parser instance held in
 * companion.
 */
package app.device;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public enum DeviceModel {

    unknown,
    cc2541,
    cc2640_r2_tc,
    cc2640_1,
    cc2640_R2_1,
    Telink,
    CC2340_R5_TC;

    public static final Parser companion;

    static {
        companion = new Parser(null);
    }

    private static final EnumEntries<DeviceModel> modelLookup = EnumEntriesKt.enumEntries(values());

    public static final DeviceModel parse(String string) {
        return companion.fromModelNumber(string);
    }

    public static final class Parser {

        private Parser() {
        }

        /**
         * Public constructor that only delegates to the private one; the marker argument is
         * ignored, and the static initializer passes null for it.
         */
        public Parser(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Prefix tests are case-sensitive and tried in order, and the first match wins.
         * "Beacon1,R2x" fails "Beacon,R2" at its seventh character ('1' versus ','), fails
         * "Beacon1,R1", then matches "Beacon1,R2" and returns cc2640_R2_1. A null argument makes
         * checkNotNullParameter throw, while an empty string matches nothing and returns unknown.
         */
        public final DeviceModel fromModelNumber(String modelNumberString) {
            Intrinsics.checkNotNullParameter(modelNumberString, "modelNumberString");
            if (StringsKt.startsWith(modelNumberString, "CC2541_BEACON", false))
                return cc2541;
            else if (StringsKt.startsWith(modelNumberString, "Beacon,R2", false))
                return cc2640_r2_tc;
            else if (StringsKt.startsWith(modelNumberString, "Beacon1,R1", false))
                return cc2640_1;
            else if (StringsKt.startsWith(modelNumberString, "Beacon1,R2", false))
                return cc2640_R2_1;
            else if (StringsKt.startsWith(modelNumberString, "Beacon,TL", false))
                return Telink;
            else if (StringsKt.startsWith(modelNumberString, "Beacon,40R5", false))
                return CC2340_R5_TC;
            else
                return unknown;
        }
    }
}
