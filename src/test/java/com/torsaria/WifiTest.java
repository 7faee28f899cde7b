/*
 * Tests the activity's Wi-Fi functions against Robolectric's WifiManager and ConnectivityManager
 * shadows. The tests cover the current connection's SSID, scan results that arrive only after the
 * looper idles, and connection results that arrive through the network callback the activity
 * registers. networkRequestOf isolates that callback by comparing the registered callbacks before
 * and after the connect call. The test then invokes onAvailable or onUnavailable on it by hand.
 */
package com.torsaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WifiTest extends AppTest {
    private WifiManager wifi() {
        return (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** The network request that connect makes. */
    private ConnectivityManager.NetworkCallback networkRequestOf(Runnable connect) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The snapshot must be taken before connect runs. Only then does the set difference hold
        // just the new callback. If connect registered nothing, next() would throw
        // NoSuchElementException.
        Set<ConnectivityManager.NetworkCallback> before = new HashSet<>(shadowOf(connectivity).getNetworkCallbacks());
        connect.run();
        Set<ConnectivityManager.NetworkCallback> added = new HashSet<>(shadowOf(connectivity).getNetworkCallbacks());
        added.removeAll(before);
        return added.iterator().next();
    }

    @Test
    public void connectedWifiIsTheCurrentSsid() {
        launch(null);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(wifi()).setConnectionInfo(info);
        // The activity is given the bare name, while getConnectedWiFiSSID returns the system's
        // quoted form.
        assertTrue(activity.isConnectedToWiFi("Home"));
        assertFalse(activity.isConnectedToWiFi("Cafe"));
        assertEquals("\"Home\"", activity.getConnectedWiFiSSID());
    }

    @Test
    public void scanReportsResultsOnlyWhenTheScanStarts() {
        launch(null);
        List<ScanResult> results = Collections.singletonList(ShadowScanResult.newInstance("Home", "00:11:22:33:44:55", "[WPA2]", -50, 2412));
        shadowOf(wifi()).setScanResults(results);
        activity.refreshWifiNetworkListAsync();
        // Starting a scan reports nothing at once, because the results wait for the scan-results
        // broadcast.
        assertEquals(0, calls("wifiScanningFinished").size());
        idle(); // the system announces the results
        assertEquals(1, calls("wifiScanningFinished").size());
        assertEquals(results, activity.getFullWifiNetworkList());

        // When startScan fails, no new wifiScanningFinished call is made and the list keeps the
        // earlier Home result, so the Cafe results are never seen.
        shadowOf(wifi()).setStartScanSucceeds(false);
        shadowOf(wifi()).setScanResults(Collections.singletonList(ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:66", "", -70, 2437)));
        activity.refreshWifiNetworkListAsync();
        idle();
        assertEquals(1, calls("wifiScanningFinished").size());
        assertEquals(results, activity.getFullWifiNetworkList());
    }

    @Test
    public void connectReportsAvailableOrUnavailableNetwork() {
        launch(null);
        // On success the result is the SSID, true, and an empty error string.
        networkRequestOf(() -> activity.connectToWiFi("Home", "secret")).onAvailable(ShadowNetwork.newInstance(1));
        assertLastCall("connectToWiFiResult", "Home", true, "");

        networkRequestOf(() -> activity.connectToWiFi("Cafe", "")).onUnavailable();
        // On failure the third argument is the name of the error code.
        assertLastCall("connectToWiFiResult", "Cafe", false, "COULD_NOT_CONNECT");
    }
}
