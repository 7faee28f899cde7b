// Replacement for the WifiUtils library (not served here), written from what BaseActivity calls.
package com.thanosfisherman.wifiutils.wifiConnect;

public enum ConnectionErrorCode {
    COULD_NOT_CONNECT
}
