// Stand-in for the RevenueCat SDK (a billing service, not served here): only what BaseActivity calls.
package com.revenuecat.purchases.models;

public enum ProductType {
    SUBS,
    INAPP
}
