/*
 * Immutable pair of an Amazon user id and marketplace, read through two getters.
 */
package com.galvano.platform.billing.pg.amazon;

/** The Amazon user and marketplace the purchases belong to. */
public class AmazonUserData {
    private final String mUserId;
    private final String mMarketplace;

    public AmazonUserData(String userId, String marketplace) {
        mUserId = userId;
        mMarketplace = marketplace;
    }

    public String getUserID() {
        return mUserId;
    }

    public String getMarketplace() {
        return mMarketplace;
    }
}
