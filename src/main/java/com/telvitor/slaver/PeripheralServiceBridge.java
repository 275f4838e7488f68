/*
 * Process-wide holder for the bound PeripheralService, so callers without the binder can send
 * packets and responses through it once bind has been called.
 */
package com.telvitor.slaver;

import android.os.IBinder;

public class PeripheralServiceBridge {

    private static PeripheralServiceBridge instance;

    private PeripheralService service;

    private PeripheralServiceBridge() {
    }

    /**
     * Creates the single instance lazily on the first call.
     */
    public static PeripheralServiceBridge getInstance() {
        if (instance == null) {
            instance = new PeripheralServiceBridge();
        }
        return instance;
    }

    /**
     * Returns false instead of sending while no service is bound.
     */
    public boolean sendPacket(byte[] packet) {
        if (service == null) {
            return false;
        }
        return service.sendPacket(packet);
    }


    /**
     * Expects the binder from PeripheralService, and any other IBinder type throws
     * ClassCastException.
     */
    public void bind(IBinder service) {
        this.service = ((PeripheralService.PeripheralBinder) service).getService();
    }

    /**
     * Does nothing if bind has not yet been called.
     */
    public void send(String address, int requestId, int offset, byte[] value, boolean success) {
        if (service != null) {
            service.send(address, requestId, offset, value, success);
        }
    }

    public void release() {
        if (service != null) {
            service.release();
        }
    }

}
