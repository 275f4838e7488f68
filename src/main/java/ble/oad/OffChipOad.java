package ble.oad;

import com.ixreno.ble.BleService;

/**
 * Image update of CC2640 targets that keep the new image in external flash. The transfer is the
 * one of OnChipOad, but the target is not asked for the image it runs, and the whole 16-byte
 * header (crc0, crc1, ver, len, uid[4], addr, imgType, state) is written to Image Identify.
 */
class OffChipOad extends OnChipOad {

    OffChipOad(BleService bleService, OadCallback callback) {
        super(bleService, callback, OadType.cc2640_off_chip_oad);
    }

    @Override
    byte[] headerToSend() {
        byte[] header = new byte[16];
        System.arraycopy(imageBuffer, 0, header, 0, header.length);
        return header;
    }

    @Override
    boolean asksImageInfo() {
        return false;
    }
}
