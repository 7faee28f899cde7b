/*
 * Tests BaseActivity's in-app purchase calls against the shared Purchases instance, with the API
 * key property set before each launch so purchases are on. Offerings, purchase approval and
 * entitlements are set on that instance; requests complete asynchronously, so each is followed by
 * idle() before the productOfferingReceived, productActivated and productError calls are read.
 */
package com.torsaria;

import static org.junit.Assert.assertEquals;

import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PackageType;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.models.ProductType;
import com.revenuecat.purchases.models.StoreProduct;
import com.torsaria.standin.NativeSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchasesTest extends AppTest {
    /**
     * Expiry dates reach the native side as year-month-day hours:minutes:seconds; a purchase
     * without expiry gets a zeroed value in that format.
     */
    private static final Date EXPIRY = new GregorianCalendar(2099, 0, 2, 9, 4, 5).getTime();

    @Before
    public void turnPurchasesOn() {
        System.setProperty("revenuecat.apiKey", "test-key");
        launch(null);
    }

    @After
    public void turnPurchasesOff() {
        // Cleared so other tests launch with purchases off.
        System.clearProperty("revenuecat.apiKey");
    }

    private static Purchases purchases() {
        return Purchases.getSharedInstance();
    }

    /**
     * Adds one subscription product per package type; the product id joins offering and type
     * identifier, for instance pro.monthly.
     */
    private static void addOffering(String id, PackageType... types) {
        List<Package> packages = new ArrayList<>();
        for (PackageType type : types) {
            StoreProduct product = new StoreProduct(id + "." + type.getIdentifier(), ProductType.SUBS, "4.99", "EUR",
                    "Pro", "All maps", "P1M", "P1W", "0.99", "P1M", "");
            packages.add(new Package(type.getIdentifier(), type, product, id));
        }
        purchases().addOffering(new Offering(id, packages));
    }

    @Test
    public void requestProductsReportsPackagesOfAllOrOneOffering() {
        addOffering("pro", PackageType.MONTHLY, PackageType.ANNUAL);
        addOffering("maps", PackageType.LIFETIME);
        // An empty id asks for every offering: pro's two packages come before maps' one, so the
        // third report names maps.
        activity.requestProducts("");
        idle();
        List<NativeSide.Call> received = calls("productOfferingReceived");
        assertEquals(3, received.size());
        assertEquals("maps", received.get(2).args[0]);
        Map<String, String> expected = new HashMap<>();
        String[] keysAndValues = { "identifier", "monthly", "offering", "pro", "packageType", "monthly",
                "description", "All maps", "freeTrialPeriod", "P1W", "iconUrl", "", "introPrice", "0.99",
                "introPricePeriod", "P1M", "price", "4.99", "priceCurrencyCode", "EUR", "sku", "pro.monthly",
                "subPeriod", "P1M", "title", "Pro", "type", "SUBS" };
        for (int i = 0; i < keysAndValues.length; i += 2) {
            expected.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Each package is reported as a string map of its product fields, offering id and package
        // type.
        assertEquals(expected, received.get(0).args[1]);

        activity.requestProducts("maps");
        idle();
        assertEquals(4, calls("productOfferingReceived").size());
        assertEquals("lifetime", ((Map<?, ?>) calls("productOfferingReceived").get(3).args[1]).get("identifier"));

        // An offering id that does not exist is reported as an offering error with its message.
        activity.requestProducts("none");
        idle();
        assertLastCall("productError", "none", "offering", "no offerings available.");
    }

    @Test
    public void purchaseIsRefusedUnpaidAndActivatesWhenItGoesThrough() {
        addOffering("pro", PackageType.MONTHLY);
        addOffering("maps", PackageType.LIFETIME);
        // Before any approval the purchase fails: the error's second argument names the purchase
        // step, and nothing is activated.
        activity.purchaseProduct("pro", "monthly");
        idle();
        assertEquals("purchase", calls("productError").get(0).args[1]);
        assertEquals(0, calls("productActivated").size());

        purchases().approvePurchases(EXPIRY);
        activity.purchaseProduct("pro", "monthly");
        idle();
        assertLastCall("productActivated", "pro", "2099-01-02 09:04:05");

        // Approval without expiry, as for a lifetime package, is activated with the zeroed
        // timestamp.
        purchases().approvePurchases(null);
        activity.purchaseProduct("maps", "lifetime");
        idle();
        assertLastCall("productActivated", "maps", "0000-00-00 00:00:00");
    }

    @Test
    public void restoreReportsActiveEntitlementOrError() {
        activity.restorePurchases();
        idle();
        // With no entitlement, restore reports an error with an empty product id.
        assertLastCall("productError", "", "restore", "No product found.");

        // Granting fires the update listener, which already reports the product; clearing
        // afterwards keeps only what restore reports.
        purchases().grantEntitlement("pro", EXPIRY);
        idle();
        NativeSide.calls.clear();
        activity.restorePurchases();
        idle();
        assertLastCall("productActivated", "pro", "2099-01-02 09:04:05");
        assertEquals(0, calls("productError").size());
    }

    @Test
    public void activeEntitlementsReachNativeSideOnUpdateAndResume() {
        // An entitlement that expired a second ago is not active, so nothing is reported.
        purchases().grantEntitlement("expired", new Date(System.currentTimeMillis() - 1000));
        idle();
        assertEquals(0, calls("productActivated").size());

        purchases().grantEntitlement("pro", null);
        idle();
        assertEquals(1, calls("productActivated").size());
        // Resuming reports active entitlements again, so the count grows to two; the user id
        // passed through is the one Purchases holds.
        controller.pause().resume();
        idle();
        assertEquals(2, calls("productActivated").size());
        assertLastCall("productActivated", "pro", "0000-00-00 00:00:00");
        assertEquals(purchases().getAppUserID(), activity.getIAPUserId());
    }
}
