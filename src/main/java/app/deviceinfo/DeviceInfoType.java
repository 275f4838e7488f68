package app.deviceinfo;

public enum DeviceInfoType {
    Model_Number, // 模块型号名称
    Serial_Number, // 硬件序列号
    Firmware_Revision, // 固件版本号
    Hardware_Revision, // 硬件版本号
    /**
     * InfoAdapter requests this to fill its firmware version row.
     */
    Software_Revision, // 软件版本号
    Manufacturer_Name, // 厂商名称
    Device_Name; // 模块名称
}
