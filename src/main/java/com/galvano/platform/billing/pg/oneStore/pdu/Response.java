/*
 * Plain data holder for a plugin reply, with public fields named after its JSON keys; Result
 * carries the status code and message, and for product queries a list of Product entries with
 * integer price and validity.
 */
package com.galvano.platform.billing.pg.oneStore.pdu;

import java.util.List;

/** A plugin reply; result.code "0000" is success. */
public class Response {
    public String identifier;
    public Result result;

    public static class Result {
        public String code;
        public String message;
        public String txid;
        public String receipt;
        public List<Product> product;
    }

    public static class Product {
        public String id;
        public String name;
        public String type;
        public String kind;
        public int price;
        public int validity;
    }
}
