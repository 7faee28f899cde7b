// Stand-in for the RevenueCat SDK (a billing service, not served here): only what BaseActivity calls.
package com.revenuecat.purchases;

import java.util.Map;

public class Offerings {
    private final Map<String, Offering> all;

    Offerings(Map<String, Offering> all) {
        this.all = all;
    }

    public Offering get(String identifier) {
        return all.get(identifier);
    }

    public Map<String, Offering> getAll() {
        return all;
    }
}
