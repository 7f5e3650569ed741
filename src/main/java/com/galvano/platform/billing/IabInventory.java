/*
 * Collects what a store query returns by appending to two lists in arrival order, with duplicates
 * kept.
 */
package com.galvano.platform.billing;

import java.util.ArrayList;
import java.util.List;

/** Item details and unconsumed purchases returned by a store query. */
public class IabInventory {
    private final List<IabSkuDetails> mSkuDetails = new ArrayList<>();
    private final List<IabPurchase> mPurchases = new ArrayList<>();

    public void addSkuDetails(IabSkuDetails details) {
        mSkuDetails.add(details);
    }

    public void addPurchase(IabPurchase purchase) {
        mPurchases.add(purchase);
    }

    /**
     * Returns the live list itself, not a copy, so changes the caller makes show up in the
     * inventory.
     */
    public List<IabPurchase> getAllPurchases() {
        return mPurchases;
    }
}
