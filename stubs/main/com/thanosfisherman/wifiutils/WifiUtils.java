// Replacement for the WifiUtils library (not served here), written from what BaseActivity calls.
// It does the work through Android's own WifiManager and ConnectivityManager.
package com.thanosfisherman.wifiutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;

import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;
import com.thanosfisherman.wifiutils.wifiScan.ScanResultsListener;

/**
 * Works as a builder: withContext wraps a context, the chained setters only store their arguments,
 * and start runs a scan if scanWifi was called and then a connection if connectWith was called. A
 * scan registers a receiver for the scan-results broadcast and removes it after the first
 * broadcast. If startScan fails, it removes the receiver and passes null at once. A connection
 * requests a Wi-Fi network through ConnectivityManager, adding a WPA2 passphrase only when the
 * password is non-empty. It reports success on onAvailable and COULD_NOT_CONNECT on onUnavailable,
 * so onConnectionResult must be set before start.
 */
public class WifiUtils {
    private final Context mContext;
    private final WifiManager mWifiManager;
    private ScanResultsListener mScanResultsListener = null;
    private String mSsid = null;
    private String mPassword = null;
    private long mTimeoutMillis = 0;
    private ConnectionSuccessListener mConnectionSuccessListener = null;

    private WifiUtils(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiUtils withContext(Context context) {
        return new WifiUtils(context);
    }

    /**
     * Android reports the SSID of the current connection in quotes.
     */
    public boolean isWifiConnected(String ssid) {
        return ("\"" + ssid + "\"").equals(mWifiManager.getConnectionInfo().getSSID());
    }

    public WifiUtils scanWifi(ScanResultsListener listener) {
        mScanResultsListener = listener;
        return this;
    }

    public WifiUtils connectWith(String ssid, String password) {
        mSsid = ssid;
        mPassword = password;
        return this;
    }

    public WifiUtils setTimeout(long timeoutMillis) {
        mTimeoutMillis = timeoutMillis;
        return this;
    }

    public WifiUtils onConnectionResult(ConnectionSuccessListener listener) {
        mConnectionSuccessListener = listener;
        return this;
    }

    public void start() {
        if (mScanResultsListener != null) {
            startScan();
        }
        if (mSsid != null) {
            startConnection();
        }
    }

    // The listener gets the results of the first scan the system announces, or null when the scan
    // cannot start.
    private void startScan() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mContext.unregisterReceiver(this);
                mScanResultsListener.onScanResults(mWifiManager.getScanResults());
            }
        };
        mContext.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        if (!mWifiManager.startScan()) {
            mContext.unregisterReceiver(receiver);
            mScanResultsListener.onScanResults(null);
        }
    }

    // The system calls onUnavailable when it cannot join the network within the timeout.
    private void startConnection() {
        WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder().setSsid(mSsid);
        if (mPassword != null && !mPassword.isEmpty()) {
            specifier.setWpa2Passphrase(mPassword);
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(specifier.build())
                .build();
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                mConnectionSuccessListener.success();
            }

            @Override
            public void onUnavailable() {
                mConnectionSuccessListener.failed(ConnectionErrorCode.COULD_NOT_CONNECT);
            }
        }, (int) mTimeoutMillis);
    }
}
