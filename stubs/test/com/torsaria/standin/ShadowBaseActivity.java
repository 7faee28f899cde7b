// Stand-in for the Qt/C++ side of BaseActivity's native methods (see NativeSide).
package com.torsaria.standin;

import com.torsaria.BaseActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.List;

@Implements(BaseActivity.class)
public class ShadowBaseActivity extends ShadowActivity {
    @Implementation
    protected static String getAppName() {
        NativeSide.record("getAppName");
        return RuntimeEnvironment.getApplication().getApplicationInfo()
                .loadLabel(RuntimeEnvironment.getApplication().getPackageManager()).toString();
    }

    // null, when the property is unset, turns purchases off
    @Implementation
    protected String getRevCatApiKey() {
        NativeSide.record("getRevCatApiKey");
        return System.getProperty("revenuecat.apiKey");
    }

    @Implementation
    protected void finishedFilePicking(List<String> filePaths, List<String> fileUrls, int serviceId) {
        NativeSide.record("finishedFilePicking", filePaths, fileUrls, serviceId);
    }

    @Implementation
    protected void notifyBackgroundDownloadFinished(long downloadId, String filePath, int statusCode) {
        NativeSide.record("notifyBackgroundDownloadFinished", downloadId, filePath, statusCode);
    }

    @Implementation
    protected void notifyAboutNewUrl(String fileURL, String filePath, boolean locallyAvailable) {
        NativeSide.record("notifyAboutNewUrl", fileURL, filePath, locallyAvailable);
    }

    @Implementation
    protected void notifyAboutNewDocumentTreeAccess(String key, String fileURL) {
        NativeSide.record("notifyAboutNewDocumentTreeAccess", key, fileURL);
    }

    @Implementation
    protected static void updateFirebaseTokenNative(String token) {
        NativeSide.record("updateFirebaseTokenNative", token);
    }

    @Implementation
    protected void connectToWiFiResult(String ssid, boolean success, String reason) {
        NativeSide.record("connectToWiFiResult", ssid, success, reason);
    }

    @Implementation
    protected void wifiScanningFinished() {
        NativeSide.record("wifiScanningFinished");
    }

    @Implementation
    protected void productActivated(String offeringId, String expiresAt) {
        NativeSide.record("productActivated", offeringId, expiresAt);
    }

    @Implementation
    protected void productOfferingReceived(String offeringId, HashMap<String, String> productInfo) {
        NativeSide.record("productOfferingReceived", offeringId, productInfo);
    }

    @Implementation
    protected void productError(String offeringId, String errorType, String errorString) {
        NativeSide.record("productError", offeringId, errorType, errorString);
    }

    @Implementation
    protected static boolean handleVolumeUpKey() {
        NativeSide.record("handleVolumeUpKey");
        return true;
    }

    @Implementation
    protected static boolean handleVolumeDownKey() {
        NativeSide.record("handleVolumeDownKey");
        return true;
    }
}
