/*
 * Pairs each payment store with its integer market id, and maps a received id back to a store.
 */
package com.galvano.tracker.model;

/** Market ids as the platform numbers them: 5 is ONESTORE too, and an unknown id gives GOOGLE. */
public enum JoypleTrackerMarket {
    GOOGLE(1),
    ONESTORE(2),
    MYCARD(21),
    ALIPAY(25),
    AMAZON(27);

    private final int marketID;

    JoypleTrackerMarket(int marketID) {
        this.marketID = marketID;
    }

    public int getMarketID() {
        return marketID;
    }

    public static JoypleTrackerMarket valueOf(int marketID) {
        // This check runs before the loop because no constant carries 5, so without it 5 would
        // fall through to GOOGLE.
        if (marketID == 5) {
            return ONESTORE;
        }
        for (JoypleTrackerMarket market : values()) {
            if (market.marketID == marketID) {
                return market;
            }
        }

        return GOOGLE;
    }
}
