/*
 * Checks LightboxUsb and SmxPadsUsb against Robolectric's USB manager, with devices built by
 * attach() from interfaces made by usbInterface(). The Line shadow answers for the device
 * connection: it records the line coding and every byte sent, and serves reads from incoming. It
 * accepts at most 64 bytes per bulk write, so the code under test must loop to send a longer
 * frame.
 */
package com.jaldario.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbConfiguration;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Config(shadows = UsbTest.Line.class)
public class UsbTest extends ActivityCase {
    /** Robolectric's connection, keeping the line coding and the bytes sent, 64 at a time. */
    @Implements(UsbDeviceConnection.class)
    public static class Line extends ShadowUsbDeviceConnection {
        /**
         * These statics keep their values from one test to the next. incoming starts empty, so
         * reads find nothing until a test sets it.
         */
        static byte[] coding;
        static byte[] incoming = {};
        static final ByteArrayOutputStream sent = new ByteArrayOutputStream();

        @Implementation
        protected int controlTransfer(int type, int request, int value, int index, byte[] buffer,
                int length, int timeout) {
            // Only request 0x20 is recorded, as the coding. Every control transfer reports its
            // full length as done.
            if (request == 0x20) {
                coding = Arrays.copyOf(buffer, length);
            }
            return length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length,
                int timeout) {
            // An IN read copies all of incoming and returns its length, or -1, a failed transfer,
            // when incoming is empty.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                System.arraycopy(incoming, 0, buffer, offset, incoming.length);
                return incoming.length > 0 ? incoming.length : -1;
            }
            // An OUT write takes 64 bytes at most, so a 150-byte frame needs writes of 64, 64 and
            // 22.
            int chunk = Math.min(64, length);
            sent.write(buffer, offset, chunk);
            return chunk;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The overload without an offset goes through the one above from offset 0.
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }

    /**
     * Endpoints come in pairs of address and type, each made with a 64-byte packet size and
     * interval 1; an odd last value is dropped. The 0x80 bit of an address marks IN, so 0x81 reads
     * and 0x02 writes.
     */
    private static UsbInterface usbInterface(int id, int usbClass, int... endpoints) {
        UsbInterface result = new UsbInterface(id, 0, null, usbClass, 0, 0);
        UsbEndpoint[] list = new UsbEndpoint[endpoints.length / 2];
        for (int i = 0; i < list.length; i++) {
            list[i] = new UsbEndpoint(endpoints[2 * i], endpoints[2 * i + 1], 64, 1);
        }
        result.setEndpoints(list);
        return result;
    }

    private UsbDevice attach(String name, int vendor, int product, String productName,
            boolean allowed, UsbInterface... interfaces) {
        // One configuration holds the interfaces. The allowed flag sets whether the app already
        // has permission for the device.
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(interfaces);
        UsbDevice device = new UsbDevice.Builder(name, vendor, product, 0, 0, 0, null,
                productName, "1", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, allowed);
        return device;
    }

    /**
     * FLAG_NO_CREATE makes this return the permission request's PendingIntent only if one exists,
     * and null otherwise.
     */
    private PendingIntent asked() {
        return PendingIntent.getBroadcast(app, 0, new Intent("com.jaldario.app.LIGHTBOX_USB")
                .setPackage(app.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    }

    @Test
    public void theLightboxLinkOpensSendsAndReads() {
        assertFalse(LightboxUsb.present(activity));
        assertFalse(LightboxUsb.open(activity, 115200));
        UsbDevice box = attach("/dev/bus/usb/001/002", 0x1a86, 0x55d4, "Lightbox", false,
                usbInterface(0, UsbConstants.USB_CLASS_COMM, 0x83, UsbConstants.USB_ENDPOINT_XFER_INT),
                usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA,
                        0x81, UsbConstants.USB_ENDPOINT_XFER_BULK,
                        0x02, UsbConstants.USB_ENDPOINT_XFER_BULK));
        assertTrue(LightboxUsb.present(activity));
        // Permission is asked for once: a second open doesn't ask again.
        assertFalse(LightboxUsb.open(activity, 115200));
        asked().cancel();
        assertFalse(LightboxUsb.open(activity, 115200));
        assertNull(asked());

        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(box, true);
        assertTrue(LightboxUsb.open(activity, 115200));
        // The first four bytes are 115200 in little-endian order, 0x0001C200.
        assertArrayEquals(new byte[] {0x00, (byte) 0xC2, 0x01, 0, 0, 0, 8}, Line.coding);

        // With nothing incoming, the -1 from the shadow reaches the caller as an empty array.
        assertArrayEquals(new byte[0], LightboxUsb.read(10));
        Line.incoming = new byte[] {1, 2, 3};
        assertArrayEquals(new byte[] {1, 2, 3}, LightboxUsb.read(10));

        byte[] frame = new byte[150];
        frame[149] = 9;
        assertTrue(LightboxUsb.write(frame, frame.length));
        assertArrayEquals(frame, Line.sent.toByteArray());

        LightboxUsb.close();
        assertFalse(LightboxUsb.write(frame, frame.length));
        assertFalse(LightboxUsb.setBaud(9600));
    }

    @Test
    public void padsAreListedAndOpenedWithTheirInterruptEndpoints() {
        UsbInterface hid = usbInterface(2, UsbConstants.USB_CLASS_HID,
                0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 0x02, UsbConstants.USB_ENDPOINT_XFER_INT);
        // All the pads share one vendor and product ID. Leonardo differs only in its product name
        // and is left out of the list, while P3 is listed even though it isn't allowed.
        attach("/dev/bus/usb/001/003", 0x2341, 0x8037, "StepManiaX P1", true, hid);
        attach("/dev/bus/usb/001/004", 0x2341, 0x8037, "Leonardo", true, hid);
        attach("/dev/bus/usb/001/005", 0x2341, 0x8037, "StepManiaX P2", true,
                usbInterface(0, UsbConstants.USB_CLASS_HID, 0x81, UsbConstants.USB_ENDPOINT_XFER_INT,
                        0x02, UsbConstants.USB_ENDPOINT_XFER_BULK));
        attach("/dev/bus/usb/001/006", 0x2341, 0x8037, "StepManiaX P3", false, hid);
        String[] pads = SmxPadsUsb.list(activity);
        Arrays.sort(pads);
        assertEquals(Arrays.asList("/dev/bus/usb/001/003", "/dev/bus/usb/001/005",
                "/dev/bus/usb/001/006"), Arrays.asList(pads));

        // From index 1 the result holds the interface ID, then the IN and OUT endpoint addresses;
        // index 0 isn't checked here.
        int[] opened = SmxPadsUsb.open(activity, "/dev/bus/usb/001/003");
        assertEquals(Arrays.asList(2, 0x81, 0x02), Arrays.asList(opened[1], opened[2], opened[3]));
        assertNull(SmxPadsUsb.open(activity, "/dev/bus/usb/001/004"));
        // P2 is listed but won't open because its OUT endpoint is bulk, not interrupt. P3 won't
        // open without permission.
        assertNull(SmxPadsUsb.open(activity, "/dev/bus/usb/001/005"));
        assertNull(SmxPadsUsb.open(activity, "/dev/bus/usb/001/006"));
        SmxPadsUsb.close("/dev/bus/usb/001/003");
        // Closing a path a second time is expected to pass without error.
        SmxPadsUsb.close("/dev/bus/usb/001/003");
    }
}
