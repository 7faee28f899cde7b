// Stand-in for the RevenueCat SDK (a billing service, not served here): only what BaseActivity calls.
package com.revenuecat.purchases;

import java.util.Date;

public class EntitlementInfo {
    private final String identifier;
    private final Date expirationDate;

    EntitlementInfo(String identifier, Date expirationDate) {
        this.identifier = identifier;
        this.expirationDate = expirationDate;
    }

    public String getIdentifier() {
        return identifier;
    }

    // null for an entitlement that never expires
    public Date getExpirationDate() {
        return expirationDate;
    }

    public boolean isActive() {
        return expirationDate == null || expirationDate.after(new Date());
    }
}
