/*
 * Maps an advertised device name to a chip model by substring tests, and gives each model a
 * display name through toString.
 */
package ble;

public enum DeviceModel {
    UNKNOWN() {
        @Override
        public String toString() {
            return "Unknown Model";
        }
    },
    CC2541() {
        @Override
        public String toString() {
            return "CC2541";
        }
    },
    CC2640() {
        @Override
        public String toString() {
            return "CC2640";
        }
    },
    CC2640_R2() {
        @Override
        public String toString() {
            return "CC2640 R2";
        }
    },
    PHY6202() {
        @Override
        public String toString() {
            return "PHY6202";
        }
    },
    CC2640_R2L() {
        @Override
        public String toString() {
            return "CC2640 R2L";
        }
    },
    CC2642_R1() {
        @Override
        public String toString() {
            return "CC2642 R1";
        }
    },
    CC2642_R2() {
        @Override
        public String toString() {
            return "CC2642 R2";
        }
    },
    CC2651_R3() {
        @Override
        public String toString() {
            return "CC2651 R3";
        }
    },
    CC2340_R5() {
        @Override
        public String toString() {
            return "CC2340 R5";
        }
    },
    CC2340_R5_MS() {
        @Override
        public String toString() {
            return "CC2340 R5 MS";
        }
    },
    Telink() {
        @Override
        public String toString() {
            return "Telink8208";
        }
    },
    Telink8273() {
        @Override
        public String toString() {
            return "Telink8273";
        }
    };

    /**
     * Order matters because the tests overlap: "42R2#" and "42R1#" are checked before "R2#" and
     * "R1#", and the two "MS" variants before the plain "TC5.3,40R5" test. Example: "X42R2#"
     * matches the first test and gives CC2642_R2, while "CC2640R2#" fails it, matches "R2#" and
     * gives CC2640_R2 before the "2640" test is reached. A name with none of the markers gives
     * UNKNOWN, and a null name throws NullPointerException on the first contains call.
     */
    public static DeviceModel fromName(String canonicalDeviceName) {
        if(canonicalDeviceName.contains("42R2#")) {
            return DeviceModel.CC2642_R2;
        }
        if(canonicalDeviceName.contains("42R1#")) {
            return DeviceModel.CC2642_R1;
        }
        if(canonicalDeviceName.contains("R2#")) {
            return DeviceModel.CC2640_R2;
        }
        if(canonicalDeviceName.contains("2640") || canonicalDeviceName.contains("R1#")) {
            return DeviceModel.CC2640;
        }
        if(canonicalDeviceName.contains("2541") || canonicalDeviceName.contains("41#")) {
            return DeviceModel.CC2541;
        }
        if(canonicalDeviceName.contains("6202")) {
            return DeviceModel.PHY6202;
        }
        if (canonicalDeviceName.contains("51R3#")) {
            return DeviceModel.CC2651_R3;
        }
        if (canonicalDeviceName.contains("TC5.3,40R5#4,248,MS")
                || canonicalDeviceName.contains("TC5.3,40R5#8,248,MS")
        ) {
            return DeviceModel.CC2340_R5_MS;
        }
        if (canonicalDeviceName.contains("TC5.3,40R5")
                || canonicalDeviceName.contains("Beacon,40R5")
        ) {
            return DeviceModel.CC2340_R5;
        }
        if(canonicalDeviceName.contains("TL8273#")) {
            return DeviceModel.Telink8273;
        }
        if(canonicalDeviceName.contains("TL#")) {
            return DeviceModel.Telink;
        }
        return DeviceModel.UNKNOWN;
    }
}
