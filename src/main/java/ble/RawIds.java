package ble;

import com.telvitor.ble_datatrans.R;

public abstract class RawIds {
    /**
     * Raw resource id. Its first-build value had the mipmap type code, so it points at R.
     */
    public static final int rawResource = R.raw.raw_resource;
}
