// Stand-in for the RevenueCat SDK (a billing service, not served here): only what BaseActivity calls.
package com.revenuecat.purchases;

import java.util.List;

/**
 * getPackage gives null for an identifier that no package has, where RevenueCat's Offering throws
 * NoSuchElementException.
 */
public class Offering {
    private final String identifier;
    private final List<Package> availablePackages;

    public Offering(String identifier, List<Package> availablePackages) {
        this.identifier = identifier;
        this.availablePackages = availablePackages;
    }

    public String getIdentifier() {
        return identifier;
    }

    public List<Package> getAvailablePackages() {
        return availablePackages;
    }

    public Package getPackage(String identifier) {
        for (Package p : availablePackages) {
            if (p.getIdentifier().equals(identifier)) {
                return p;
            }
        }
        return null;
    }
}
