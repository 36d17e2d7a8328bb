/*
 * Drives a USB serial adapter, matched by vendor and product ID, using CDC ACM class requests.
 * open() finds the device, requests USB permission at most once per process and fails until it is
 * granted, then picks the control and data interfaces and bulk endpoints, opens and claims them
 * and sets the line coding. The link is held in static fields: setBaud(), write() and close() lock
 * on the class, while read() takes only a short snapshot under that lock and waits outside it.
 * open() must succeed before the rest do anything.
 */
package com.jaldario.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

/* Serial link to the lightbox over the phone's USB port. */
public final class LightboxUsb {
    /* CDC ACM class requests. */
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    /**
     * Action of the broadcast the permission PendingIntent sends when the user answers; setPackage
     * limits delivery to this app.
     */
    private static final String PERMISSION = "com.jaldario.app.LIGHTBOX_USB";

    /**
     * Only a device with this vendor ID and one of PRODUCTS is used; the first match in the device
     * list wins.
     */
    private static final int VENDOR = 0x1a86;

    private static final int[] PRODUCTS = { 0x55d3, 0x55d4 };

    private static UsbDeviceConnection sConnection;
    private static UsbInterface sData;
    private static UsbInterface sControl;
    private static UsbEndpoint sIn;
    private static UsbEndpoint sOut;
    /**
     * Makes open() ask for permission at most once per process; later calls without permission
     * just return false.
     */
    private static boolean sAsked;

    private LightboxUsb() {
    }

    private static UsbDevice find(UsbManager manager) {
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() == VENDOR) {
                for (int product : PRODUCTS) {
                    if (device.getProductId() == product) {
                        return device;
                    }
                }
            }
        }

        return null;
    }

    public static boolean present(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        return manager != null && find(manager) != null;
    }

    public static synchronized boolean open(Context context, int baud) {
        // Resets every field first, which the interface loop relies on, since it fills sControl
        // and sData only while they are null.
        close();

        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = manager != null ? find(manager) : null;

        if (device == null) {
            return false;
        }

        if (!manager.hasPermission(device)) {
            if (!sAsked) {
                sAsked = true;

                // From API 31 a mutability flag is required, and the system needs a mutable intent
                // to add the device and the grant result.
                int flags = (Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_MUTABLE : 0;

                manager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                        new Intent(PERMISSION).setPackage(context.getPackageName()), flags));
            }

            return false;
        }

        // The first communication-class interface becomes control and the first CDC data interface
        // becomes data.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);

            if ((intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) && (sControl == null)) {
                sControl = intf;
            } else if ((intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) && (sData == null)) {
                sData = intf;
            }
        }

        if (sData == null) {
            /* No CDC data interface: use the first interface. */
            sData = device.getInterface(0);
        }

        // Only bulk endpoints count; the last OUT one found is used for writing and the last IN
        // one for reading.
        for (int i = 0; i < sData.getEndpointCount(); i++) {
            UsbEndpoint endpoint = sData.getEndpoint(i);

            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }

            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                sOut = endpoint;
            } else {
                sIn = endpoint;
            }
        }

        sConnection = manager.openDevice(device);

        // A missing IN endpoint is tolerated: write() still works and read() returns empty arrays.
        if ((sConnection == null) || (sOut == null)) {
            close();

            return false;
        }

        if (sControl != null) {
            // Passing true forces the claim, detaching any kernel driver bound to the interface.
            sConnection.claimInterface(sControl, true);
        }

        sConnection.claimInterface(sData, true);

        if (!setBaud(baud)) {
            close();

            return false;
        }

        return true;
    }

    public static synchronized boolean setBaud(int baud) {
        if (sConnection == null) {
            return false;
        }

        // Requests go to the control interface's number, or 0 when there is none.
        int index = (sControl != null) ? sControl.getId() : 0;

        /* Line coding: the rate, one stop bit, no parity, eight data bits. */
        byte[] coding = {
                (byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24),
                0, 0, 8
        };

        /* Class request, host to device, addressed to the interface (0x01). */
        if (sConnection.controlTransfer(UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_OUT | 0x01,
                        SET_LINE_CODING, 0, index, coding, coding.length, 500) < 0) {
            return false;
        }

        /* Raise DTR and RTS. */
        sConnection.controlTransfer(UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_OUT | 0x01,
                SET_CONTROL_LINE_STATE, 0x03, index, null, 0, 500);

        // True means the line coding was accepted; the control-line request's result doesn't
        // affect it.
        return true;
    }

    public static synchronized boolean write(byte[] data, int length) {
        if (sConnection == null) {
            return false;
        }

        int sent = 0;

        while (sent < length) {
            // Sends from the offset reached so far, with 500 ms per call. Example: for length 100,
            // a first call sending 64 leaves 36 for the next. Zero or less ends with false,
            // possibly after part was sent.
            int chunk = sConnection.bulkTransfer(sOut, data, sent, length - sent, 500);

            if (chunk <= 0) {
                return false;
            }

            sent += chunk;
        }

        return true;
    }

    public static byte[] read(int timeout) {
        UsbDeviceConnection connection;
        UsbEndpoint in;

        // The transfer runs outside the lock, so a read waiting up to its timeout doesn't block
        // write() or close().
        synchronized (LightboxUsb.class) {
            connection = sConnection;
            in = sIn;
        }

        if ((connection == null) || (in == null)) {
            return new byte[0];
        }

        // At least 64 bytes, more if the endpoint's packets are larger; one call returns no more
        // than one buffer.
        byte[] buffer = new byte[Math.max(64, in.getMaxPacketSize())];
        int got = connection.bulkTransfer(in, buffer, buffer.length, timeout);

        // A timeout and an error both give an empty array, the same as having no connection.
        if (got <= 0) {
            return new byte[0];
        }

        byte[] result = new byte[got];

        System.arraycopy(buffer, 0, result, 0, got);

        return result;
    }

    public static synchronized void close() {
        if (sConnection != null) {
            if (sData != null) {
                sConnection.releaseInterface(sData);
            }

            if (sControl != null) {
                sConnection.releaseInterface(sControl);
            }

            sConnection.close();
        }

        // The fields are reset even without a connection, so the next open() starts clean.
        sConnection = null;
        sData = null;
        sControl = null;
        sIn = null;
        sOut = null;
    }
}
