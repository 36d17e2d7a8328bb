/*
 * A single instance per process, tied to the current activity, checks Bluetooth presence and
 * permissions, keeps discovery running, starts bonding and reports everything as a JSON snapshot.
 * listen() registers the receiver, which fills the state shared with callers: found devices and
 * their signal strengths, addresses with an ACL link, and the outcome of the last pairing request.
 * mLock guards the three collections, and volatile fields carry the scan flag, the HID host proxy
 * and the pairing answer. status(), startScan() and pair() each call listen() before relying on
 * broadcasts. get() and destroyed() call stopListening() so the registration never outlives its
 * activity.
 */
package com.jaldario.app;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/* Bluetooth permissions, discovery, pairing and the list of known devices, reported as JSON. */
final class BluetoothControl {
    private static final String PREFERENCES = "bluetooth";
    /**
     * Preference key written when the permissions are first requested; ask() reads it to tell a
     * repeated request from a first one, and status() removes it once permission is held.
     */
    private static final String ASKED = "asked";

    /**
     * Request code handed to requestPermissions; the activity's permission-result callback
     * receives it, not this class.
     */
    private static final int REQUEST_PERMISSION = 7311;

    /* Platform values for the HID host profile and the bond-failure reasons. */
    private static final int HID_HOST = 4;
    /**
     * In the receiver, a failed bond with REASON_REJECTED or REASON_CANCELED becomes "declined",
     * and any other reason, including a missing extra read as 0, becomes "failed".
     */
    private static final String EXTRA_REASON = "android.bluetooth.device.extra.REASON";
    private static final int REASON_REJECTED = 2;
    private static final int REASON_CANCELED = 3;

    /**
     * Replaced by get() when a new activity takes over, so every system call after that goes
     * through the current activity.
     */
    private volatile Activity mActivity;
    /**
     * Guards mFound, mSignals and mLinked, which the receiver writes and status(), startScan(),
     * pair() and connected() read or clear.
     */
    private final Object mLock = new Object();

    /**
     * Keeps discovery order, so status() lists found devices in the order first seen; a device
     * found again keeps its place and only its entry is replaced.
     */
    private final Map<String, BluetoothDevice> mFound = new LinkedHashMap<>();
    /**
     * Last reported signal strength per address; an address stays absent when its broadcasts
     * carried no RSSI.
     */
    private final Map<String, Integer> mSignals = new HashMap<>();
    /**
     * Filled only from ACL broadcasts received while listening, so links made before listen() are
     * not in it.
     */
    private final Set<String> mLinked = new HashSet<>();

    /**
     * True between listen() and stopListening(); it keeps the receiver from being registered twice
     * or unregistered when it never was.
     */
    private boolean mListening;
    /**
     * True while the caller wants discovery; the receiver restarts discovery on each finish while
     * it holds, and status() shows rssi only while it holds.
     */
    private volatile boolean mScanning;
    /**
     * Set asynchronously by the profile listener; null before it connects, after it disconnects,
     * and after stopListening().
     */
    private volatile BluetoothProfile mHidHost;

    /* How the pairing we asked for came out, or the empty string when none has. */
    private volatile String mPairAnswer = "";
    /**
     * Address of the last pair() call; the receiver ignores bond changes from every other device.
     */
    private volatile String mPairAddress = "";

    private BluetoothControl(Activity activity) {
        mActivity = activity;
    }

    private static BluetoothControl sControl;

    /**
     * The first call creates the instance; a later call with a different activity unregisters from
     * the old one before switching. After a rotation, for example, the new activity is passed, the
     * old registration is dropped, and the next status() registers on the new activity.
     */
    static synchronized BluetoothControl get(Activity activity) {
        if (sControl == null) {
            sControl = new BluetoothControl(activity);
        } else if (sControl.mActivity != activity) {
            // A recreated activity takes over; listening starts again on it when next needed.
            sControl.stopListening();
            sControl.mActivity = activity;
        }

        return sControl;
    }

    /* Called as an activity is destroyed: what listening registered on it goes with it. */
    static synchronized void destroyed(Activity activity) {
        // Only the current activity stops listening; an old activity destroyed after a new one has
        // taken over leaves the new registration in place.
        if (sControl != null && sControl.mActivity == activity) {
            sControl.stopListening();
        }
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        // A null adapter means no Bluetooth; every caller checks for it.
        return manager != null ? manager.getAdapter() : null;
    }

    private boolean granted(String permission) {
        return mActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private SharedPreferences preferences() {
        return mActivity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /* Whether the device has a Bluetooth radio and an adapter for it. */
    boolean present() {
        // Both must hold: the system feature alone doesn't guarantee an adapter.
        return mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) &&
                adapter() != null;
    }

    /* Whether looking for devices and pairing are permitted. Before Android 12 discovery
     * needs fine location instead of the Nearby devices permissions. */
    boolean allowed() {
        // API 31 is Android 12, where the Nearby devices permissions replace location for scanning
        // and connecting.
        if (Build.VERSION.SDK_INT >= 31) {
            return granted(Manifest.permission.BLUETOOTH_SCAN) &&
                    granted(Manifest.permission.BLUETOOTH_CONNECT);
        }

        return granted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /* Asks for the permissions; once they have been refused for good, opens the app's
     * system settings instead. */
    void ask() {
        String[] permissions;

        if (Build.VERSION.SDK_INT >= 31) {
            permissions = new String[] {Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT};
        } else {
            permissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION};
        }

        SharedPreferences asked = preferences();

        // True only when a request was made before, permission is still missing and the system no
        // longer offers a rationale for the first permission, which is read as a lasting refusal.
        // On the very first call ASKED is false, so the dialog is shown.
        boolean refused = asked.getBoolean(ASKED, false) && !allowed() &&
                !mActivity.shouldShowRequestPermissionRationale(permissions[0]);

        // Recorded before the dialog appears, so the next call can detect a refusal.
        asked.edit().putBoolean(ASKED, true).apply();

        // Starting activities and requesting permissions must happen on the UI thread; refused is
        // computed beforehand so the lambda captures a fixed value.
        mActivity.runOnUiThread(() -> {
            if (refused) {
                try {
                    mActivity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", mActivity.getPackageName(), null)));

                    // Returning here skips the permission request once the settings screen opened.
                    return;
                } catch (ActivityNotFoundException ex) {
                    /* Fall back to asking directly. */
                }
            }

            // The answer reaches the activity; this class learns of it only when allowed() is next
            // checked.
            mActivity.requestPermissions(permissions, REQUEST_PERMISSION);
        });
    }

    private static BluetoothDevice deviceOf(Intent intent) {
        // API 33 has the typed lookup; older versions use the untyped call, which is deprecated on
        // newer ones.
        if (Build.VERSION.SDK_INT >= 33) {
            return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
        }

        @SuppressWarnings("deprecation")
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        return device;
    }

    /* Registers the receiver and asks for the HID host proxy, once. */
    private void listen() {
        // Ensures the receiver is registered and the proxy requested only once. stopListening()
        // resets mListening, so both stay until the activity goes.
        if (mListening) {
            return;
        }

        // Set before registering, so a repeated call returns early even if the proxy request below
        // fails.
        mListening = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        /* Android 13 and later want the export flag stated. */
        if (Build.VERSION.SDK_INT >= 33) {
            mActivity.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mActivity.registerReceiver(mReceiver, filter);
        }

        BluetoothAdapter adapter = adapter();

        if (adapter != null) {
            try {
                // The proxy arrives later through the listener; until then connected() relies on
                // ACL links alone.
                adapter.getProfileProxy(mActivity, new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        mHidHost = proxy;
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                        mHidHost = null;
                    }
                }, HID_HOST);
            } catch (Exception ex) {
                // The failure is only logged; the receiver stays registered and connections come
                // from ACL broadcasts only.
                Log.w("JaldaRio", "Couldn't see which input devices are connected", ex);
            }
        }
    }

    /* Unregisters the receiver and closes the HID host proxy, so the next listen() starts anew. */
    private void stopListening() {
        if (!mListening) {
            return;
        }

        mListening = false;
        // Must run on the activity that registered, which is why get() calls this before replacing
        // mActivity.
        mActivity.unregisterReceiver(mReceiver);

        BluetoothProfile proxy = mHidHost;
        BluetoothAdapter adapter = adapter();
        // Cleared before closing, so connected() stops using the proxy at once.
        mHidHost = null;

        if (proxy != null && adapter != null) {
            adapter.closeProfileProxy(HID_HOST, proxy);
        }
    }

    /* Start a discovery only when one is not already running, and answer whether one is running. */
    private boolean discover() {
        boolean searching = false;

        try {
            BluetoothAdapter adapter = adapter();

            if (adapter != null) {
                // isDiscovering() short-circuits so a running discovery isn't restarted;
                // startDiscovery() returns false when the system doesn't start one.
                searching = adapter.isDiscovering() || adapter.startDiscovery();
            }
        } catch (SecurityException ex) {
            /* Permission withdrawn. */
        }

        return searching;
    }

    /* Addresses with an ACL link, plus those the HID host proxy reports connected. */
    private Set<String> connected() {
        // Copied under the lock, so the caller gets a snapshot the receiver can't change.
        Set<String> addresses = new HashSet<>();

        synchronized (mLock) {
            addresses.addAll(mLinked);
        }

        BluetoothProfile profile = mHidHost;

        if (profile != null) {
            try {
                // Adds input devices the proxy reports connected, which may include links from
                // before listening began.
                for (BluetoothDevice device : profile.getConnectedDevices()) {
                    addresses.add(device.getAddress());
                }
            } catch (Exception ex) {
                /* Proxy no longer usable. */
            }
        }

        return addresses;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Null for the discovery-finished broadcast, which carries no device.
            BluetoothDevice device = deviceOf(intent);

            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                /* Discovery ends by itself; keep it going while a scan is wanted. */
                if (mScanning) {
                    discover();
                }
            } else if (device != null) {
                String address = device.getAddress();

                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Short.MIN_VALUE marks a missing RSSI, so an earlier value in mSignals is
                    // kept rather than overwritten.
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI,
                            Short.MIN_VALUE);

                    synchronized (mLock) {
                        mFound.put(address, device);

                        if (rssi != Short.MIN_VALUE) {
                            mSignals.put(address, (int) rssi);
                        }
                    }
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action) &&
                        address.equals(mPairAddress)) {
                    // BONDED gives "paired", BONDING gives "pairing", and NONE after BONDING gives
                    // "declined" or "failed" by reason. Example: the user cancels the pairing
                    // dialog, the state goes from BONDING to NONE with REASON_CANCELED, and the
                    // answer becomes "declined". NONE from any other state leaves the answer
                    // unchanged.
                    int bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                            BluetoothDevice.BOND_NONE);
                    int preceding = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                            BluetoothDevice.BOND_NONE);

                    if (bond == BluetoothDevice.BOND_BONDED) {
                        mPairAnswer = "paired";
                    } else if (bond == BluetoothDevice.BOND_BONDING) {
                        mPairAnswer = "pairing";
                    } else if (preceding == BluetoothDevice.BOND_BONDING) {
                        int reason = intent.getIntExtra(EXTRA_REASON, 0);

                        mPairAnswer = (reason == REASON_REJECTED || reason == REASON_CANCELED) ?
                                "declined" : "failed";
                    }
                } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    synchronized (mLock) {
                        mLinked.add(address);
                    }
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    synchronized (mLock) {
                        mLinked.remove(address);
                    }
                }
            }
        }
    };

    /* The adapter's state, the pairing outcome and the bonded and found devices, as JSON. */
    String status() {
        JSONObject status = new JSONObject();
        JSONArray devices = new JSONArray();

        try {
            BluetoothAdapter adapter = adapter();
            boolean up = adapter != null && adapter.isEnabled();

            // These four fields are written even without permission; the device list is then
            // empty.
            status.put("present", adapter != null);
            status.put("powered", up);
            status.put("pair", mPairAnswer);
            status.put("pairAddress", mPairAddress);

            // Without an adapter or permission, "discovering" and "name" are left out and devices
            // stays empty.
            if (adapter != null && allowed()) {
                /* Permission is granted now, so forget the earlier request. */
                if (preferences().getBoolean(ASKED, false)) {
                    // Once removed, a later loss of permission is treated by ask() as a first
                    // request.
                    preferences().edit().remove(ASKED).apply();
                }

                // Repeated calls do nothing, so regular polling keeps listening active without
                // registering twice.
                listen();

                status.put("discovering", up && adapter.isDiscovering());

                String name = adapter.getName();
                status.put("name", name != null ? name : "");

                Map<String, BluetoothDevice> candidates = new LinkedHashMap<>();

                // Bonded devices are read only while Bluetooth is on.
                if (up) {
                    /* Bonded devices first. */
                    for (BluetoothDevice device : adapter.getBondedDevices()) {
                        candidates.put(device.getAddress(), device);
                    }
                }

                Map<String, Integer> signals;

                synchronized (mLock) {
                    for (Map.Entry<String, BluetoothDevice> found : mFound.entrySet()) {
                        // A bonded device that is also found appears once, in its bonded position,
                        // never twice.
                        if (!candidates.containsKey(found.getKey())) {
                            candidates.put(found.getKey(), found.getValue());
                        }
                    }

                    // Copied under the same lock as mFound, so names and signals come from one
                    // moment.
                    signals = new HashMap<>(mSignals);
                }

                Set<String> linked = connected();

                for (BluetoothDevice device : candidates.values()) {
                    JSONObject entry = new JSONObject();
                    String address = device.getAddress();
                    String deviceName = device.getName();
                    BluetoothClass klass = device.getBluetoothClass();
                    int bond = device.getBondState();

                    entry.put("address", address);
                    entry.put("name", deviceName != null ? deviceName : "");
                    // 0 stands in when the device reports no class.
                    entry.put("class", klass != null ? klass.getDeviceClass() : 0);
                    entry.put("bonded", bond == BluetoothDevice.BOND_BONDED);
                    entry.put("bonding", bond == BluetoothDevice.BOND_BONDING);
                    // Requires power, so links recorded before Bluetooth went off aren't shown as
                    // connected.
                    entry.put("connected", up && linked.contains(address));

                    Integer signal = signals.get(address);

                    /* Signal strength only while scanning. */
                    if (signal != null && mScanning) {
                        entry.put("rssi", signal.intValue());
                    }

                    devices.put(entry);
                }
            }

            status.put("devices", devices);
        } catch (Exception ex) {
            // On any failure the fields written so far are still returned; "devices" is missing if
            // the failure came before it was put.
            Log.w("JaldaRio", "Couldn't read Bluetooth", ex);
        }

        return status.toString();
    }

    /* Starts looking for devices; answers an error message, or the empty string. */
    String startScan() {
        // The checks run in order and the first failing one supplies the message.
        BluetoothAdapter adapter = adapter();

        if (adapter == null) {
            return "This device has no Bluetooth.";
        }

        if (!allowed()) {
            return "JaldaRio isn't allowed to look for devices.";
        }

        if (!adapter.isEnabled()) {
            return "Bluetooth is off.";
        }

        /* From API 28 up to API 30, discovery finds nothing while Location is switched off. */
        if (Build.VERSION.SDK_INT < 31 && Build.VERSION.SDK_INT >= 28) {
            LocationManager location = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);

            if (location != null && !location.isLocationEnabled()) {
                return "Android finds Bluetooth devices only with Location on: turn it on in the system's settings.";
            }
        }

        // Registered before discovery starts, so no found-device broadcast is missed.
        listen();

        synchronized (mLock) {
            // Earlier results are dropped, so the list shows bonded devices plus those found by
            // this scan.
            mFound.clear();
            mSignals.clear();
        }

        // Set before starting, so a finish broadcast restarts discovery; reset if the start fails.
        mScanning = true;

        if (!discover()) {
            mScanning = false;

            return "The system didn't start looking.";
        }

        return "";
    }

    void stopScan() {
        // Cleared first, so the finish broadcast caused by cancelling doesn't restart discovery.
        mScanning = false;

        try {
            BluetoothAdapter adapter = adapter();

            // Cancelling is skipped without permission, as the call would be refused.
            if (adapter != null && allowed()) {
                adapter.cancelDiscovery();
            }
        } catch (SecurityException ex) {
            /* Permission withdrawn. */
        }
    }

    /* Starts bonding with the device at the address; the outcome is reported through status().
     * Answers an error message, or the empty string. */
    String pair(String address) {
        BluetoothAdapter adapter = adapter();

        // checkBluetoothAddress() accepts only the upper-case colon-separated form, such as
        // "00:11:22:AA:BB:CC"; a lower-case address is rejected here.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return "That isn't a Bluetooth device.";
        }

        if (!allowed()) {
            return "JaldaRio isn't allowed to pair devices.";
        }

        listen();

        try {
            // Discovery is stopped before bonding, with the flag cleared first so the receiver
            // doesn't start it again.
            mScanning = false;
            adapter.cancelDiscovery();

            BluetoothDevice device;

            synchronized (mLock) {
                // The instance seen during discovery is used if there is one; otherwise a device
                // object is made from the address alone.
                device = mFound.get(address);
            }

            if (device == null) {
                device = adapter.getRemoteDevice(address);
            }

            // Set before bonding, so the receiver accepts this device's bond broadcasts.
            mPairAddress = address;

            // An existing bond is reported as "paired" without calling createBond().
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                mPairAnswer = "paired";

                return "";
            }

            // Set before createBond(), so broadcasts that follow can replace it.
            mPairAnswer = "pairing";

            if (!device.createBond()) {
                mPairAnswer = "failed";

                return "The system didn't start pairing it.";
            }
        } catch (SecurityException ex) {
            // An empty answer means no pairing outcome to report.
            mPairAnswer = "";

            return "JaldaRio isn't allowed to pair devices.";
        }

        return "";
    }

    /* Asks the user to switch Bluetooth on. */
    void turnOn() {
        // ACTION_REQUEST_ENABLE shows the system's switch-on prompt; if it can't be started, the
        // settings screens are tried instead.
        mActivity.runOnUiThread(() -> {
            try {
                mActivity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            } catch (ActivityNotFoundException | SecurityException ex) {
                /* Fall back to the settings screen. */
                openSettings();
            }
        });
    }

    /* Opens the Bluetooth settings, or the general settings when those are missing. */
    void openSettings() {
        mActivity.runOnUiThread(() -> {
            // Tried in order; the loop stops at the first screen that opens, and if neither exists
            // nothing is shown.
            String[] screens = { Settings.ACTION_BLUETOOTH_SETTINGS, Settings.ACTION_SETTINGS };

            for (String screen : screens) {
                try {
                    mActivity.startActivity(new Intent(screen));
                    break;
                } catch (ActivityNotFoundException ex) {
                    /* Try the next one. */
                }
            }
        });
    }
}
