package com.ixreno.api;

/**
 * The framing that BleService applies to data written with encoding on, and that the receiving
 * side undoes. A frame is the payload with three bytes more: its length as two bytes, high byte
 * first, then the payload, then one check byte, the XOR of all payload bytes.
 */
public class EncodeUtil {

    public byte[] encodeMessage(byte[] payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) (payload.length >> 8);
        frame[1] = (byte) payload.length;
        byte check = 0;
        for (int i = 0; i < payload.length; i++) {
            frame[i + 2] = payload[i];
            check ^= payload[i];
        }
        frame[frame.length - 1] = check;
        return frame;
    }

    /** The payload of a frame, or null when the bytes are no whole frame or the check fails. */
    public byte[] decodeMessage(byte[] frame) {
        if (frame == null || frame.length < 3) {
            return null;
        }
        int length = ((frame[0] & 0xFF) << 8) | (frame[1] & 0xFF);
        if (length != frame.length - 3) {
            return null;
        }
        byte[] payload = new byte[length];
        byte check = 0;
        for (int i = 0; i < length; i++) {
            payload[i] = frame[i + 2];
            check ^= payload[i];
        }
        return check == frame[frame.length - 1] ? payload : null;
    }
}
