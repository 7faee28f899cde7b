// Replacement for the WifiUtils library (not served here), written from what BaseActivity calls.
package com.thanosfisherman.wifiutils.wifiConnect;

public interface ConnectionSuccessListener {
    void success();

    void failed(ConnectionErrorCode errorCode);
}
