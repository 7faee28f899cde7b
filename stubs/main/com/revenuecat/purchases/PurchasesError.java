// Stand-in for the RevenueCat SDK (a billing service, not served here): only what BaseActivity calls.
package com.revenuecat.purchases;

public class PurchasesError {
    private final String message;

    public PurchasesError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
