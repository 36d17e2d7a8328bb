/*
 * Checks the activity's Wi-Fi calls against Robolectric's Wi-Fi and connectivity services.
 * wifiStatus and wifiScan return JSON that is read back here, and wifiJoin opens the system
 * add-networks screen, whose result sets the join state. setMulticast takes and releases a
 * multicast lock. inRange() sets the scan results, and answer() hands onActivityResult a result
 * list as the add-networks screen returns it.
 */
package com.jaldario.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.InetAddresses;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.provider.Settings;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

public class WifiTest extends ActivityCase {
    private WifiManager wifi() {
        return app.getSystemService(WifiManager.class);
    }

    private static InetAddress ip(String address) {
        return InetAddresses.parseNumericAddress(address);
    }

    private static ScanResult network(String ssid, int level, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.level = level;
        result.capabilities = capabilities;
        return result;
    }

    private void inRange(ScanResult... results) {
        shadowOf(wifi()).setScanResults(Arrays.asList(results));
    }

    private JSONObject status() throws Exception {
        return new JSONObject(activity.wifiStatus());
    }

    /**
     * Sends the result straight to onActivityResult under WifiControl.REQUEST_ADD_NETWORK, with
     * the given per-network codes as an integer list extra.
     */
    private void answer(int resultCode, Integer... codes) {
        Intent data = new Intent().putIntegerArrayListExtra(
                Settings.EXTRA_WIFI_NETWORK_RESULT_LIST, new ArrayList<>(Arrays.asList(codes)));
        activity.onActivityResult(WifiControl.REQUEST_ADD_NETWORK, resultCode, data);
    }

    @Test
    public void permissionIsReadAndAskedFor() {
        assertFalse(activity.wifiAllowed());
        activity.wifiAsk();
        idle();
        assertEquals(Manifest.permission.NEARBY_WIFI_DEVICES,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grant(Manifest.permission.NEARBY_WIFI_DEVICES);
        assertTrue(activity.wifiAllowed());
    }

    @Test
    public void theStatusDescribesTheWifiNetwork() throws Exception {
        // The system gives "<unknown ssid>" for a name it won't tell.
        shadowOf(wifi()).setConnectionInfo(new WifiInfo.Builder().setRssi(-60).build());
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network active = connectivity.getActiveNetwork();
        // The active network is marked as Wi-Fi transport. Without that, and with Wi-Fi disabled,
        // the state is expected to read off.
        shadowOf(connectivity).setNetworkCapabilities(active,
                shadowOf(ShadowNetworkCapabilities.newInstance())
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI));
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        // A link-local IPv6 address and an IPv4 address are both present; only the IPv4 one is
        // expected as the address, with its prefix of 24.
        link.addLinkAddress(new LinkAddress(ip("fe80::1"), 64));
        link.addLinkAddress(new LinkAddress(ip("10.1.2.3"), 24));
        link.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"),
                ip("10.1.2.1"), "wlan0", RouteInfo.RTN_UNICAST));
        // Only the IPv4 DNS server is expected in the dns list; the IPv6 one is left out.
        link.setDnsServers(Arrays.asList(ip("2001:db8::53"),
                ip("10.1.2.53")));
        shadowOf(connectivity).setLinkProperties(active, link);

        JSONObject status = status();
        assertEquals("connected", status.getString("state"));
        assertEquals("wifi", status.getString("kind"));
        assertEquals("", status.getString("ssid"));
        // The expected signals here and in the scan fit a linear scale, clamped, with -100 dBm as
        // 0 and -50 as 100. For example, -60 gives 2 × 40 = 80, -30 gives 100 and -110 gives 0.
        assertEquals(80, status.getInt("signal"));
        assertEquals("10.1.2.3", status.getString("address"));
        assertEquals(24, status.getInt("prefix"));
        assertEquals("10.1.2.1", status.getString("gateway"));
        assertEquals("[\"10.1.2.53\"]", status.getJSONArray("dns").toString());

        shadowOf(connectivity).setNetworkCapabilities(active, ShadowNetworkCapabilities.newInstance());
        wifi().setWifiEnabled(false);
        assertEquals("off", status().getString("state"));
    }

    @Test
    public void theScanListsNamedNetworksWithSignalAndSecurity() throws Exception {
        inRange(network("Cafe", -75, "[ESS]"));
        // Without NEARBY_WIFI_DEVICES the scan is an empty list, even with a network in range.
        assertEquals("[]", activity.wifiScan());

        grant(Manifest.permission.NEARBY_WIFI_DEVICES);
        // This network's name is set only through WifiSsid. It is expected as Home and connected,
        // matching the connection's SSID.
        ScanResult quoted = network(null, -30, "[WPA2-PSK-CCMP][RSN-SAE-CCMP][ESS]");
        quoted.setWifiSsid(WifiSsid.fromBytes("Home".getBytes(StandardCharsets.UTF_8)));
        // The entry with an empty name is dropped, and the rest keep the order they were given in,
        // not signal order.
        inRange(network("Office", -110, "[WPA2-EAP-CCMP]"), quoted,
                network("New", -75, "[RSN-SAE-CCMP]"), network("Old", -90, "[WEP]"),
                network("", -50, "[ESS]"), network("Open", -50, "[RSN-OWE-CCMP]"),
                network("Cafe", -100, "[ESS]"));
        shadowOf(wifi()).setConnectionInfo(new WifiInfo.Builder()
                .setSsid("Home".getBytes(StandardCharsets.UTF_8)).build());

        JSONArray list = new JSONArray(activity.wifiScan());
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            JSONObject n = list.getJSONObject(i);
            seen.append(n.getString("ssid")).append(' ').append(n.getInt("signal")).append(' ')
                    .append(n.getString("security")).append(' ').append(n.getBoolean("connected"))
                    .append(';');
        }
        // Security is expected from the capability tags: EAP as enterprise, PSK with SAE as wpa2,
        // SAE alone as wpa3, then WEP, OWE, and nothing but ESS as open.
        assertEquals("Office 0 enterprise false;Home 100 wpa2 true;New 50 wpa3 false;"
                + "Old 20 wep false;Open 100 owe false;Cafe 0 open false;", seen.toString());
    }

    @Test
    public void aJoinGoesThroughTheAddNetworksScreen() throws Exception {
        // An accepted join returns an empty string. The state is asking while the add-networks
        // screen, given one network, waits for its result.
        assertEquals("", activity.wifiJoin("Home", "correct horse", false));
        assertEquals("asking", status().getString("join"));
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, screen.getAction());
        assertEquals(1, screen.getParcelableArrayListExtra(
                Settings.EXTRA_WIFI_NETWORK_LIST, android.os.Parcelable.class).size());

        // RESULT_OK with no data counts as saved.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, null);
        assertEquals("saved", status().getString("join"));
    }

    @Test
    public void aJoinIsRefusedWithAReason() {
        inRange(network("Office", -50, "[WPA2-EAP-CCMP]"), network("Old", -50, "[WEP]"),
                network("Home", -50, "[WPA2-PSK-CCMP]"));
        String setUpInSettings =
                "This network's kind of security is set up in the system's Wi-Fi settings.";
        // Each network's security comes from the scan. Enterprise and WEP networks are refused and
        // left to the system settings, and a WPA2-PSK one needs a password of 8 to 63 characters.
        assertEquals(setUpInSettings, activity.wifiJoin("Office", "secret12", false));
        assertEquals(setUpInSettings, activity.wifiJoin("Old", "secret12", false));
        assertEquals("This network takes a password.", activity.wifiJoin("Home", "", false));
        assertEquals("A Wi-Fi password is 8 to 63 characters.",
                activity.wifiJoin("Home", "short", false));
        // Cafe isn't in range in this test and is accepted with no password.
        assertEquals("", activity.wifiJoin("Cafe", "", false));
    }

    @Test
    public void theAddNetworksAnswerSetsTheJoinState() throws Exception {
        activity.wifiJoin("Home", "correct horse", false);
        // One ALREADY_EXISTS code among the results is enough for saved. Failures alone give
        // failed, and a cancel with no list gives declined.
        answer(Activity.RESULT_OK, Settings.ADD_WIFI_RESULT_ADD_OR_UPDATE_FAILED,
                Settings.ADD_WIFI_RESULT_ALREADY_EXISTS);
        assertEquals("saved", status().getString("join"));
        answer(Activity.RESULT_OK, Settings.ADD_WIFI_RESULT_ADD_OR_UPDATE_FAILED);
        assertEquals("failed", status().getString("join"));
        answer(Activity.RESULT_CANCELED);
        assertEquals("declined", status().getString("join"));
    }

    @Test
    public void settingsOpenAndTheSystemAppFlagIsRead() {
        activity.wifiOpenSettings();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());
        assertFalse(activity.wifiIsSystemApp());
        // The flag is read from the activity's ApplicationInfo, so changing it in place takes
        // effect on the next call.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        assertTrue(activity.wifiIsSystemApp());
    }

    @Test
    public void theMulticastLockIsHeldUntilReleasedOnce() {
        activity.setMulticast(true);
        activity.setMulticast(true);
        // The lock is taken from the activity's mMulticast field so that its held state can be
        // asserted directly.
        WifiManager.MulticastLock lock = ReflectionHelpers.getField(activity, "mMulticast");
        assertTrue(lock.isHeld());
        // Repeated true calls don't need matching false calls: one release leaves the lock free.
        activity.setMulticast(false);
        assertFalse(lock.isHeld());
        // Two acquires, one release, and none for a lock that isn't held.
        activity.setMulticast(false);
        assertEquals(1, shadowOf(wifi()).getActiveLockCount());
    }
}
