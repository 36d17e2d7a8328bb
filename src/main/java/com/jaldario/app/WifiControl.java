package com.jaldario.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The few Wi-Fi things this shell can do: report the status, list the
 * networks in range and ask the system to join one. Answers are JSON or
 * plain strings.
 */
final class WifiControl {
    private static final String TAG = "JaldaRio";

    /**
     * What {@code WifiInfo.getSSID} answers when it will not give the real
     * one.
     */
    private static final String UNKNOWN_SSID = "<unknown ssid>";

    /** Request code of the Wi-Fi permission request. */
    static final int REQUEST_PERMISSION = 7301;

    /** Request code of the screen that adds a network with the user's consent. */
    static final int REQUEST_ADD_NETWORK = 7302;

    /**
     * "" before any join, else the last answer ("asking", "settings",
     * "saved", "declined", "returned", "joined", "failed"). Written on the UI
     * thread and read from whichever thread asks for the status, hence
     * volatile.
     */
    private volatile String mJoinAnswer = "";

    private final Activity mActivity;

    WifiControl(Activity activity) {
        mActivity = activity;
    }

    private WifiManager wifi() {
        return (WifiManager) mActivity.getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
    }

    private boolean granted(String permission) {
        return mActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether the permission needed to list networks is granted. */
    boolean allowed() {
        // From Android 13 listing networks needs NEARBY_WIFI_DEVICES; earlier versions need fine
        // location.
        return granted(Build.VERSION.SDK_INT >= 33
            ? Manifest.permission.NEARBY_WIFI_DEVICES
            : Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Asks for the permissions. The answer reaches onRequestPermissionsResult. */
    void ask() {
        String[] perms = Build.VERSION.SDK_INT >= 33
            ? new String[] {Manifest.permission.NEARBY_WIFI_DEVICES,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}
            : new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};
        mActivity.runOnUiThread(() -> mActivity.requestPermissions(perms, REQUEST_PERMISSION));
    }

    /** Whether this app is installed as a system app. */
    boolean isSystemApp() {
        return (mActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    private boolean isTelevision() {
        return mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * Maps dBm onto 0..100 at two points per dB and clamps the ends, so -100 or weaker gives 0,
     * -75 gives 50 and -50 or stronger gives 100.
     */
    private static int percent(int rssi) {
        return Math.max(0, Math.min(100, 2 * (rssi + 100)));
    }

    private static String unquote(String ssid) {
        if (ssid == null || ssid.equals(UNKNOWN_SSID)) return "";
        // The length check keeps a lone quote character from being cut down with an end index
        // below the start. Names without both quotes pass through unchanged.
        return ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")
            ? ssid.substring(1, ssid.length() - 1) : ssid;
    }

    private String currentSsid(WifiManager wm) {
        WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
        return info != null ? unquote(info.getSSID()) : "";
    }

    /** The current Wi-Fi and network state, as JSON. */
    String status() {
        JSONObject s = new JSONObject();
        try {
            WifiManager wm = wifi();
            boolean radio = wm != null && wm.isWifiEnabled();
            s.put("device", wm != null);
            s.put("radio", radio);
            s.put("join", mJoinAnswer);

            ConnectivityManager cm =
                (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network active = cm != null ? cm.getActiveNetwork() : null;
            NetworkCapabilities caps =
                active != null ? cm.getNetworkCapabilities(active) : null;
            String kind = "";
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                kind = "wifi";
            } else if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                kind = "ethernet";
            }
            s.put("kind", kind);
            // "off" only when a WifiManager exists and its radio is disabled; a device without one
            // is reported as disconnected.
            s.put("state", !kind.isEmpty() ? "connected"
                : (radio || wm == null ? "disconnected" : "off"));

            if (kind.equals("wifi")) {
                WifiInfo info = wm.getConnectionInfo();
                s.put("ssid", unquote(info.getSSID()));
                s.put("signal", percent(info.getRssi()));
            }

            LinkProperties link = active != null ? cm.getLinkProperties(active) : null;
            if (link != null) {
                // Only the first IPv4 address and the first IPv4 default gateway are reported;
                // IPv6 entries are skipped.
                for (LinkAddress a : link.getLinkAddresses()) {
                    if (a.getAddress() instanceof Inet4Address) {
                        s.put("address", a.getAddress().getHostAddress());
                        s.put("prefix", a.getPrefixLength());
                        break;
                    }
                }
                for (RouteInfo r : link.getRoutes()) {
                    if (r.isDefaultRoute() && r.getGateway() instanceof Inet4Address) {
                        s.put("gateway", r.getGateway().getHostAddress());
                        break;
                    }
                }
                JSONArray dns = new JSONArray();
                for (InetAddress d : link.getDnsServers()) {
                    if (d instanceof Inet4Address) dns.put(d.getHostAddress());
                }
                s.put("dns", dns);
            }
        } catch (Exception e) {
            Log.w(TAG, "Couldn't read the Wi-Fi status", e);
        }
        return s.toString();
    }

    private static String security(String capabilities) {
        if (capabilities == null) return "open";
        if (capabilities.contains("EAP")) return "enterprise";
        // The order decides mixed modes: EAP wins over everything, and a transition network
        // advertising both PSK and SAE reads as wpa2. A null or unrecognised string counts as
        // open.
        if (capabilities.contains("PSK")) return "wpa2";
        if (capabilities.contains("SAE")) return "wpa3";
        if (capabilities.contains("WEP")) return "wep";
        if (capabilities.contains("OWE")) return "owe";
        return "open";
    }

    private static String ssidOf(ScanResult result) {
        // From Android 13 the SSID comes from getWifiSsid, whose text may be quoted. Older results
        // use the SSID field as is, which may be null or empty.
        if (Build.VERSION.SDK_INT >= 33 && result.getWifiSsid() != null) {
            return unquote(result.getWifiSsid().toString());
        }
        return result.SSID;
    }

    private List<ScanResult> results(WifiManager wm) {
        try {
            List<ScanResult> r = wm.getScanResults();
            return r != null ? r : Collections.emptyList();
        } catch (SecurityException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Asks for a fresh scan but answers with the results the system already
     * has, as a JSON array.
     */
    String scan() {
        JSONArray list = new JSONArray();
        WifiManager wm = wifi();
        if (wm == null || !allowed()) return list.toString();
        try {
            // The scan runs in the background; this call returns the results the system already
            // holds and does not wait for the new ones.
            wm.startScan();
            String connected = currentSsid(wm);
            for (ScanResult r : results(wm)) {
                String ssid = ssidOf(r);
                // Hidden networks report no name and are left out, so an empty current SSID never
                // matches a listed network.
                if (ssid == null || ssid.isEmpty()) continue;
                JSONObject n = new JSONObject();
                n.put("ssid", ssid);
                n.put("signal", percent(r.level));
                n.put("security", security(r.capabilities));
                n.put("connected", ssid.equals(connected));
                list.put(n);
            }
        } catch (Exception e) {
            Log.w(TAG, "Couldn't look for Wi-Fi networks", e);
        }
        return list.toString();
    }

    /**
     * Asks the system to take a network. Returns "" when the request is under
     * way or done, and an error message otherwise.
     */
    String join(String ssid, String passphrase, boolean hidden) {
        WifiManager wm = wifi();
        if (wm == null) return "This device has no Wi-Fi.";

        // The kind of protection, from the scan if the network is in it.
        String type = passphrase.isEmpty() ? "open" : "wpa2";
        for (ScanResult r : results(wm)) {
            if (ssid.equals(ssidOf(r))) { type = security(r.capabilities); break; }
        }
        if (type.equals("enterprise") || type.equals("wep")) {
            return "This network's kind of security is set up in the system's Wi-Fi settings.";
        }
        if (!type.equals("open") && !type.equals("owe") && passphrase.isEmpty()) {
          return "This network takes a password.";
        }

        if (Build.VERSION.SDK_INT >= 29) {
            WifiNetworkSuggestion.Builder b =
                new WifiNetworkSuggestion.Builder().setSsid(ssid).setIsHiddenSsid(hidden);
            if (type.equals("wpa3")) {
                b.setWpa3Passphrase(passphrase);
            } else if (type.equals("owe")) {
                b.setIsEnhancedOpen(true);
            } else if (!passphrase.isEmpty()) {
                // A passphrase for a network the scan lists as open is tried as WPA2.
                b.setWpa2Passphrase(passphrase);
            }
            // The builder doesn't check a passphrase's length, so one that was set is checked
            // here, before any state changes or any screen opens.
            if (!type.equals("owe") && !passphrase.isEmpty()
                    && (passphrase.length() < 8 || passphrase.length() > 63)) {
                return "A Wi-Fi password is 8 to 63 characters.";
            }
            final WifiNetworkSuggestion suggestion;
            try {
                // What the builder rejects is refused here too, before any state changes or any
                // screen opens.
                suggestion = b.build();
            } catch (IllegalArgumentException e) {
                return "A Wi-Fi password is 8 to 63 characters.";
            }
            // Set on the caller's thread before the UI work is queued, so a status read straight
            // after this call already sees "asking".
            mJoinAnswer = "asking";
            mActivity.runOnUiThread(() -> {
                if (Build.VERSION.SDK_INT >= 30) {
                    ArrayList<WifiNetworkSuggestion> one = new ArrayList<>();
                    one.add(suggestion);
                    Intent i = new Intent(Settings.ACTION_WIFI_ADD_NETWORKS)
                        .putParcelableArrayListExtra(
                            Settings.EXTRA_WIFI_NETWORK_LIST, one);
                    try {
                        mActivity.startActivityForResult(i, REQUEST_ADD_NETWORK);
                        // On a television the screen is answered in the system settings, so the
                        // state reads "settings" rather than "asking".
                        mJoinAnswer = isTelevision() ? "settings" : "asking";
                        return;
                    } catch (ActivityNotFoundException ignored) {
                        // Falls through to suggesting the network directly.
                    }
                }
                // Without the add-networks screen the network is suggested
                // directly; a success and a duplicate both leave it "asking".
                int status = wm.addNetworkSuggestions(Collections.singletonList(suggestion));
                // A duplicate means the system already holds this suggestion, so it counts the
                // same as a fresh success.
                mJoinAnswer = status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS
                    || status == WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE
                    ? "asking" : "failed";
            });
            return "";
        }

        // Before Android 10 the network is added and enabled directly.
        WifiConfiguration c = new WifiConfiguration();
        // WifiConfiguration takes the SSID and the pre-shared key as quoted strings. The detected
        // security type is not used on this path; a passphrase alone selects PSK.
        c.SSID = "\"" + ssid + "\"";
        c.hiddenSSID = hidden;
        if (passphrase.isEmpty()) {
            c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            c.preSharedKey = "\"" + passphrase + "\"";
        }
        int id = wm.addNetwork(c);
        if (id >= 0 && wm.enableNetwork(id, true)) {
            // Enabling with true disconnects other networks, and the reconnect then brings up the
            // chosen one.
            wm.reconnect();
            mJoinAnswer = "joined";
            return "";
        }
        mJoinAnswer = "failed";
        return "The system didn't take the network.";
    }

    /**
     * The answer of the add-networks screen. The network counts as saved when
     * any result is a success or an already-existing network, or when there
     * are no results at all.
     */
    void added(int result, Intent data) {
        if (result != Activity.RESULT_OK) {
            // Leaving the screen without RESULT_OK reads as "returned" on a television and
            // "declined" elsewhere.
            mJoinAnswer = isTelevision() ? "returned" : "declined";
            return;
        }
        ArrayList<Integer> status =
            data != null
                ? data.getIntegerArrayListExtra(Settings.EXTRA_WIFI_NETWORK_RESULT_LIST)
                : null;
        // A missing or empty result list counts as saved; otherwise a single success or
        // already-existing code is enough.
        boolean saved = status == null || status.isEmpty();
        if (status != null) {
            for (int code : status) {
                saved |= code == Settings.ADD_WIFI_RESULT_SUCCESS
                    || code == Settings.ADD_WIFI_RESULT_ALREADY_EXISTS;
            }
        }
        mJoinAnswer = saved ? "saved" : "failed";
    }

    /**
     * Opens the system's Wi-Fi settings, or the main settings where those
     * are missing.
     */
    void openSettings() {
        mActivity.runOnUiThread(() -> {
            // Tries the Wi-Fi settings first and stops at the first screen that opens; if neither
            // exists nothing happens.
            for (String action : new String[] {
                Settings.ACTION_WIFI_SETTINGS,
                Settings.ACTION_SETTINGS
            }) {
                try {
                    mActivity.startActivity(new Intent(action));
                    return;
                } catch (ActivityNotFoundException ignored) {
                  // On to the next one.
                }
            }
        });
    }
}
