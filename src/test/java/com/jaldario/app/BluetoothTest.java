/*
 * Drives BluetoothControl against Robolectric's Bluetooth adapter, with the feature declared and
 * the adapter on before each test. Device events arrive as broadcasts built by broadcast(),
 * found() and bond(), each idled so the control's receivers run before status() parses its JSON.
 * The tests cover permission gating, scanning and the order of the device list, pairing outcomes
 * from bond broadcasts, and the system screens the control starts.
 */
package com.jaldario.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class BluetoothTest extends ActivityCase {
    private static final String PAD = "00:11:22:33:44:55";
    private static final String SPEAKER = "66:77:88:99:AA:BB";
    private BluetoothControl control;
    private BluetoothAdapter adapter;

    @Before
    public void setUpBluetooth() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        control = BluetoothControl.get(activity);
    }

    private void allow() {
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * Copies the given extras into a new intent, then sets the action and the device for the
     * address. Idling afterwards lets the registered receivers handle it before the next
     * assertion.
     */
    private void broadcast(String action, String address, Intent extras) {
        app.sendBroadcast(new Intent(extras).setAction(action)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address)));
        idle();
    }

    /**
     * EXTRA_RSSI is put as a short, the type the system broadcast carries it in.
     */
    private void found(String address, int rssi) {
        broadcast(BluetoothDevice.ACTION_FOUND, address,
                new Intent().putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
    }

    /**
     * Always reports on PAD, with the reason under its literal extra name.
     */
    private void bond(int state, int previous, int reason) {
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, PAD, new Intent()
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
                .putExtra("android.bluetooth.device.extra.REASON", reason));
    }

    private JSONObject status() throws Exception {
        return new JSONObject(control.status());
    }

    @Test
    public void devicesAreFoundAndPairedOnceAllowed() throws Exception {
        assertTrue(control.present());
        assertFalse(control.allowed());
        allow();
        assertTrue(control.allowed());

        // An empty string from startScan, and from pair below, means the call went through;
        // otherwise it is the message to show.
        assertEquals("", control.startScan());
        assertTrue(status().getBoolean("discovering"));
        found(PAD, -40);
        JSONObject pad = status().getJSONArray("devices").getJSONObject(0);
        assertEquals(PAD, pad.getString("address"));
        assertEquals(-40, pad.getInt("rssi"));

        // After recreate no receivers remain registered. get(activity) is called again so the
        // control works with the new activity, and ask() is expected to request BLUETOOTH_SCAN
        // first.
        activity = controller.recreate().get();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        control = BluetoothControl.get(activity);
        control.ask();
        idle();
        assertEquals(Manifest.permission.BLUETOOTH_SCAN,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // setCreatedBond(true) makes createBond succeed. pair() is expected to stop discovery and
        // report pairing until the bonded broadcast for PAD turns it to paired.
        shadowOf(adapter.getRemoteDevice(PAD)).setCreatedBond(true);
        assertEquals("", control.pair(PAD));
        assertFalse(adapter.isDiscovering());
        assertEquals("pairing", status().getString("pair"));
        bond(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING, 0);
        assertEquals("paired", status().getString("pair"));
        assertEquals(PAD, status().getString("pairAddress"));

        // turnOn asks for the enable screen and openSettings opens the Bluetooth settings, each
        // read back through started().
        control.turnOn();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started().getAction());
        control.openSettings();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started().getAction());
    }

    @Test
    public void withoutPermissionTheStatusHoldsOnlyTheAdapterAndPairing() throws Exception {
        JSONObject status = status();
        // With no permission the status still has its five keys, pair and pairAddress start empty,
        // and no devices are listed.
        assertEquals(5, status.length());
        assertEquals("", status.getString("pair") + status.getString("pairAddress"));
        assertEquals(0, status.getJSONArray("devices").length());

        assertEquals("JaldaRio isn't allowed to look for devices.", control.startScan());
        assertEquals("JaldaRio isn't allowed to pair devices.", control.pair(PAD));
        // A malformed address gets its own message even without permission, so the address is
        // checked before the permission.
        assertEquals("That isn't a Bluetooth device.", control.pair("not an address"));

        // Asked before and still refused: the app's settings open instead.
        control.ask();
        control.ask();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
    }

    @Test
    public void bondedDevicesComeFirstAndSignalsShowOnlyWhileScanning() throws Exception {
        allow();
        // SPEAKER is bonded and found after PAD, yet it is expected first. The ACL_CONNECTED
        // broadcast marks it connected.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                adapter.getRemoteDevice(SPEAKER))));
        control.startScan();
        found(PAD, -50);
        found(SPEAKER, -60);
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, SPEAKER, new Intent());

        JSONArray devices = status().getJSONArray("devices");
        assertEquals(2, devices.length());
        assertEquals(SPEAKER, devices.getJSONObject(0).getString("address"));
        assertTrue(devices.getJSONObject(0).getBoolean("connected"));
        assertEquals(-50, devices.getJSONObject(1).getInt("rssi"));

        // Once discovery stops, the found device's entry loses its rssi.
        control.stopScan();
        assertFalse(adapter.isDiscovering());
        assertFalse(status().getJSONArray("devices").getJSONObject(1).has("rssi"));

        // With the adapter off, startScan returns its message, and SPEAKER, now second, is no
        // longer shown as connected.
        shadowOf(adapter).setEnabled(false);
        assertEquals("Bluetooth is off.", control.startScan());
        // Off, the bonded list isn't read: the found devices keep their order.
        devices = status().getJSONArray("devices");
        assertEquals(PAD, devices.getJSONObject(0).getString("address"));
        assertFalse(devices.getJSONObject(1).getBoolean("connected"));
    }

    @Test
    public void bondBroadcastsGiveThePairingsOutcome() throws Exception {
        allow();
        // Without setCreatedBond the shadow's createBond fails, which pair() reports both as a
        // message and as the failed state.
        assertEquals("The system didn't start pairing it.", control.pair(PAD));
        assertEquals("failed", status().getString("pair"));

        shadowOf(adapter.getRemoteDevice(PAD)).setCreatedBond(true);
        control.pair(PAD);
        bond(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE, 0);
        assertEquals("pairing", status().getString("pair"));
        // The same change from BONDING to NONE maps to declined with reason 2 and to failed with
        // reason 9.
        bond(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING, 2);
        assertEquals("declined", status().getString("pair"));
        bond(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING, 9);
        assertEquals("failed", status().getString("pair"));

        // A device that is already bonded is paired at once, with no broadcast. A bond change for
        // SPEAKER is then ignored because it isn't the device being paired.
        shadowOf(adapter.getRemoteDevice(PAD)).setBondState(BluetoothDevice.BOND_BONDED);
        control.pair(PAD);
        assertEquals("paired", status().getString("pair"));
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, SPEAKER, new Intent()
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING));
        assertEquals("paired", status().getString("pair"));
    }
}
