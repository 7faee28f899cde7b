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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WifiTest extends AppTest {
    private WifiManager wifi() {
        return (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private ConnectivityManager.NetworkCallback lastNetworkRequest() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        List<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks());
        return callbacks.get(callbacks.size() - 1);
    }

    @Test
    public void connectedWifiIsTheCurrentSsid() {
        launch(null);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(wifi()).setConnectionInfo(info);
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
        assertEquals(0, calls("wifiScanningFinished").size());
        idle(); // the system announces the results
        assertEquals(1, calls("wifiScanningFinished").size());
        assertEquals(results, activity.getFullWifiNetworkList());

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
        activity.connectToWiFi("Home", "secret");
        lastNetworkRequest().onAvailable(ShadowNetwork.newInstance(1));
        assertLastCall("connectToWiFiResult", "Home", true, "");

        activity.connectToWiFi("Cafe", "");
        lastNetworkRequest().onUnavailable();
        assertLastCall("connectToWiFiResult", "Cafe", false, "COULD_NOT_CONNECT");
    }
}
