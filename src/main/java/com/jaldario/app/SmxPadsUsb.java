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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Opens StepManiaX pads over USB for the native side: finds the pad's HID
 * interface and its interrupt endpoints, claims the interface (taking it
 * from the kernel driver) and hands the connection's file descriptor down.
 */
public final class SmxPadsUsb {
    private static final int VENDOR = 0x2341;
    private static final int PRODUCT = 0x8037;
    private static final String NAME = "StepManiaX";

    private static final String PERMISSION = "com.jaldario.app.SMX_PADS_USB";

    // Guarded by the class's lock, which every public method takes.
    private static final Map<String, UsbDeviceConnection> sOpen = new HashMap<>();
    /**
     * The claimed interface of each open pad, kept so close can release it before closing the
     * connection.
     */
    private static final Map<String, UsbInterface> sInterfaces = new HashMap<>();

    /**
     * Pads already prompted for, by device name. Nothing removes entries, so a pad the user
     * refused is not asked about again while the process lives.
     */
    private static final Set<String> sAsked = new HashSet<>();

    private SmxPadsUsb() {
    }

    /**
     * A pad must match both ids and have NAME in its product name. A null product name is no
     * match.
     */
    private static boolean isPad(UsbDevice device) {
        if (device.getVendorId() != VENDOR || device.getProductId() != PRODUCT) {
            return false;
        }
        final String name = device.getProductName();
        return name != null && name.contains(NAME);
    }

    /** Device names of every attached StepManiaX pad. */
    public static synchronized String[] list(Context context) {
        final UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        final ArrayList<String> names = new ArrayList<>();
        if (manager != null) {
            for (UsbDevice device : manager.getDeviceList().values()) {
                if (isPad(device)) {
                    // Device names are the keys of getDeviceList, which is how open finds the
                    // device again.
                    names.add(device.getDeviceName());
                }
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * Detaches the driver from the pad and claims its interface; returns
     * {fd, interfaceId, inEndpoint, outEndpoint} for the native side to
     * wrap. Null until permission arrives: the prompt is asked for once per
     * pad. Also null when the pad has no usable interface or can't be opened.
     */
    public static synchronized int[] open(Context context, String name) {
        final UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        final UsbDevice device = manager == null ? null : manager.getDeviceList().get(name);
        if (device == null || !isPad(device)) {
            return null;
        }
        if (!manager.hasPermission(device)) {
            // add returns true only the first time a name is seen, so the prompt is shown once per
            // pad.
            if (sAsked.add(name)) {
                int flags = 0;
                // From API 31 a PendingIntent must state its mutability. It is mutable so the
                // system can add the device and the grant to the broadcast.
                if (Build.VERSION.SDK_INT >= 31) {
                    flags |= PendingIntent.FLAG_MUTABLE;
                }
                // Request code 0 and the same explicit intent mean every pad shares one
                // PendingIntent. The answer comes back as a PERMISSION broadcast to this package.
                manager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                        new Intent(PERMISSION).setPackage(context.getPackageName()),
                        flags));
            }
            return null;
        }

        // Reopening a pad first releases and closes its previous connection. That lets the
        // interface be claimed again and leaves no descriptor behind.
        close(name);

        UsbInterface uInterface = null;
        // The first HID interface carries the pad's protocol.
        for (int i = 0; i < device.getInterfaceCount() && uInterface == null; i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                uInterface = device.getInterface(i);
            }
        }
        if (uInterface == null) {
            return null;
        }

        // If one direction has several interrupt endpoints, the last one listed is used.
        UsbEndpoint read = null, write = null;
        for (int i = 0; i < uInterface.getEndpointCount(); i++) {
            UsbEndpoint e = uInterface.getEndpoint(i);
            if (e.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) {
                continue;
            }
            if (e.getDirection() == UsbConstants.USB_DIR_IN) {
                read = e;
            } else {
                write = e;
            }
        }
        if (read == null || write == null) {
            return null;
        }

        final UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) {
            return null;
        }
        // force true detaches the kernel driver. On failure the connection is closed so its
        // descriptor is not left open.
        if (!connection.claimInterface(uInterface, true)) {
            connection.close();
            return null;
        }

        // The returned file descriptor belongs to this connection and stays valid until
        // close(name).
        sOpen.put(name, connection);
        sInterfaces.put(name, uInterface);
        // Endpoint addresses include the USB direction bit, so IN endpoint 1 is 0x81.
        return new int[]{connection.getFileDescriptor(), uInterface.getId(),
                read.getAddress(), write.getAddress()};
    }

    /**
     * Releases the interface and closes the connection. Safe on one that
     * was never open.
     */
    public static synchronized void close(String name) {
        final UsbDeviceConnection connection = sOpen.remove(name);
        final UsbInterface uInterface = sInterfaces.remove(name);
        if (connection != null) {
            // The interface is released before the connection closes. A name with no entry does
            // nothing.
            if (uInterface != null) {
                connection.releaseInterface(uInterface);
            }
            connection.close();
        }
    }
}
