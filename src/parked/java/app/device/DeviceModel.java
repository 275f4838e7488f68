package app.device;

import runtime.ConstructorMarker;
import runtime.Intrinsics;

import text.StringsKt;

import enums.EnumEntryList;
import enums.EnumEntryLists;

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

    private static final EnumEntryList modelLookup = EnumEntryLists.create(values());

    /**
     * Shortcut for companion.fromModelNumber.
     */
    public static final DeviceModel parse(String string) {
        return companion.fromModelNumber(string);
    }

    public static final class Parser {

        private Parser() {
        }

        public Parser(ConstructorMarker marker) {
            this();
        }

        public final DeviceModel fromModelNumber(String modelNumberString) {
            Intrinsics.e(modelNumberString, "modelNumberString");
            // Checks run in this order and the first match wins. Input that matches nothing maps
            // to unknown, so the result is never null.
            if (StringsKt.h(modelNumberString, "CC2541_BEACON", false, 2, null))
                return cc2541;
            else if (StringsKt.h(modelNumberString, "Beacon,R2", false, 2, null))
                return cc2640_r2_tc;
            else if (StringsKt.h(modelNumberString, "Beacon1,R1", false, 2, null))
                return cc2640_1;
            else if (StringsKt.h(modelNumberString, "Beacon1,R2", false, 2, null))
                return cc2640_R2_1;
            else if (StringsKt.h(modelNumberString, "Beacon,TL", false, 2, null))
                return Telink;
            else if (StringsKt.h(modelNumberString, "Beacon,40R5", false, 2, null))
                return CC2340_R5_TC;
            else
                return unknown;
        }
    }
}
