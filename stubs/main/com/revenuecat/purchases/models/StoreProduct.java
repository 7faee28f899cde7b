// Stand-in for the RevenueCat SDK (a billing service, not served here): only what BaseActivity calls.
package com.revenuecat.purchases.models;

/**
 * Every getter returns the value the caller passed in, so prices, periods and titles come from
 * whoever built the product and are never read from a store.
 */
public class StoreProduct {
    private final String sku;
    private final ProductType type;
    private final String price;
    private final String priceCurrencyCode;
    private final String title;
    private final String description;
    private final String subscriptionPeriod;
    private final String freeTrialPeriod;
    private final String introductoryPrice;
    private final String introductoryPricePeriod;
    private final String iconUrl;

    public StoreProduct(String sku, ProductType type, String price, String priceCurrencyCode, String title, String description,
                        String subscriptionPeriod, String freeTrialPeriod, String introductoryPrice, String introductoryPricePeriod,
                        String iconUrl) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
        this.title = title;
        this.description = description;
        this.subscriptionPeriod = subscriptionPeriod;
        this.freeTrialPeriod = freeTrialPeriod;
        this.introductoryPrice = introductoryPrice;
        this.introductoryPricePeriod = introductoryPricePeriod;
        this.iconUrl = iconUrl;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }

    public String getIntroductoryPrice() {
        return introductoryPrice;
    }

    public String getIntroductoryPricePeriod() {
        return introductoryPricePeriod;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
