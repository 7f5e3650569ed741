/*
 * Plain data holder whose public field names match the JSON keys of a command sent to the plugin;
 * the nested Param carries the command's arguments.
 */
package com.galvano.platform.billing.pg.oneStore.pdu;

import java.util.List;

/** A plugin command: {"method":..,"param":{"appid":..,"product_id":[..],"action":..}}. */
public class CommandRequest {
    public String method;
    public Param param;

    public static class Param {
        public String appid;
        public List<String> product_id;
        public String action;
    }
}
