// Stand-in for the RevenueCat SDK (a billing service, not served here): only what BaseActivity calls.
package com.revenuecat.purchases;

public class CustomerInfo {
    private final EntitlementInfos entitlements;

    CustomerInfo(EntitlementInfos entitlements) {
        this.entitlements = entitlements;
    }

    public EntitlementInfos getEntitlements() {
        return entitlements;
    }
}
