/*
 * The constant names are the method names sent on the wire, so renaming a constant changes what is
 * sent.
 */
package com.galvano.platform.billing.pg.oneStore.pdu;

/** Plugin command methods; method() is the name sent. */
public enum Command {
    request_product_info,
    request_purchase_history,
    change_product_properties,
    check_purchasability;

    public String method() {
        return name();
    }
}
