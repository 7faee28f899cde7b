// Stand-in for the RevenueCat SDK (a billing service, not served here): only what BaseActivity calls.
package com.revenuecat.purchases;

public enum PackageType {
    LIFETIME("lifetime"),
    ANNUAL("annual"),
    MONTHLY("monthly");

    private final String identifier;

    PackageType(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
