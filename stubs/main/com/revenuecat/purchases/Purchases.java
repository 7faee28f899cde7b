// Stand-in for the RevenueCat SDK (a billing service, not served here): only what BaseActivity calls.
// It answers unpaid: no offerings, no active entitlement and a refused purchase, until a test's own
// call adds offerings, approves purchases or grants an entitlement. Callbacks come on the main thread.
package com.revenuecat.purchases;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Purchases {
    private static Purchases sharedInstance = null;

    private final String appUserID = "anonymous-" + UUID.randomUUID();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Offering> offerings = new LinkedHashMap<>();
    private final Map<String, EntitlementInfo> entitlements = new LinkedHashMap<>();
    private UpdatedCustomerInfoListener updatedCustomerInfoListener = null;
    private boolean purchasesApproved = false;
    private Date approvedExpirationDate = null;

    /**
     * Ignored here, whereas the SDK switches its debug logging.
     */
    public static void setDebugLogsEnabled(boolean enabled) {
    }

    /**
     * The configuration, API key included, is ignored here, whereas the SDK sets itself up from
     * it.
     */
    public static Purchases configure(PurchasesConfiguration configuration) {
        sharedInstance = new Purchases();
        return sharedInstance;
    }

    public static Purchases getSharedInstance() {
        if (sharedInstance == null) {
            throw new IllegalStateException("Purchases is not configured.");
        }
        return sharedInstance;
    }

    public String getAppUserID() {
        return appUserID;
    }

    public void setUpdatedCustomerInfoListener(UpdatedCustomerInfoListener listener) {
        updatedCustomerInfoListener = listener;
    }

    public void getCustomerInfo(ReceiveCustomerInfoCallback callback) {
        mainHandler.post(() -> callback.onReceived(customerInfo()));
    }

    // Nothing is bought outside the stand-in, so a restore finds what getCustomerInfo reports.
    public void restorePurchases(ReceiveCustomerInfoCallback callback) {
        getCustomerInfo(callback);
    }

    public void getOfferings(ReceiveOfferingsCallback callback) {
        mainHandler.post(() -> callback.onReceived(new Offerings(new LinkedHashMap<>(offerings))));
    }

    /**
     * Refused unless a test approved purchases; an approved one grants the entitlement named after
     * the package's offering.
     */
    public void purchasePackage(Activity activity, Package packageToPurchase, PurchaseCallback callback) {
        mainHandler.post(() -> {
            if (!purchasesApproved) {
                callback.onError(new PurchasesError("Purchase refused: no billing service."), false);
                return;
            }
            entitlements.put(packageToPurchase.getOffering(), new EntitlementInfo(packageToPurchase.getOffering(), approvedExpirationDate));
            callback.onCompleted(new StoreTransaction(), customerInfo());
            notifyUpdatedCustomerInfo();
        });
    }

    // Test hooks: nothing in the app calls these.
    public void addOffering(Offering offering) {
        offerings.put(offering.getIdentifier(), offering);
    }

    public void approvePurchases(Date expirationDate) {
        purchasesApproved = true;
        approvedExpirationDate = expirationDate;
    }

    public void grantEntitlement(String identifier, Date expirationDate) {
        entitlements.put(identifier, new EntitlementInfo(identifier, expirationDate));
        notifyUpdatedCustomerInfo();
    }

    private CustomerInfo customerInfo() {
        return new CustomerInfo(new EntitlementInfos(new LinkedHashMap<>(entitlements)));
    }

    private void notifyUpdatedCustomerInfo() {
        if (updatedCustomerInfoListener != null) {
            CustomerInfo info = customerInfo();
            mainHandler.post(() -> updatedCustomerInfoListener.onReceived(info));
        }
    }
}
