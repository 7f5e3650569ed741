/* Stand-in for the Amazon In-App Purchasing API (not served here): only the members the SDK calls. */
package com.amazon.device.iap.model;

public final class Product {
    private final String mSku;
    private final String mPrice;

    public Product(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    /**
     * Always CONSUMABLE here, while the real Product reports each item's own type.
     */
    public ProductType getProductType() {
        return ProductType.CONSUMABLE;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mSku;
    }

    public String getDescription() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getSmallIconUrl() {
        return "";
    }
}
