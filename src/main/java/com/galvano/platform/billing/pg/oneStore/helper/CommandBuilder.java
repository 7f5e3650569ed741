/*
 * Each public method picks a Command and fills only the CommandRequest fields it needs, leaving
 * the rest null; build then serialises the request through the converter. Example:
 * checkPurchasability("app", {"p1"}) gives method check_purchasability, appid app, action null and
 * product_id ["p1"].
 */
package com.galvano.platform.billing.pg.oneStore.helper;

import com.galvano.platform.billing.pg.oneStore.pdu.Command;
import com.galvano.platform.billing.pg.oneStore.pdu.CommandRequest;

import java.util.Arrays;

/** Builds the JSON of the plugin's command requests. */
public class CommandBuilder {

    public String requestProductInfo(String appId) {
        return build(Command.request_product_info, appId, null, null);
    }

    public String requestPurchaseHistory(String appId, String[] pids) {
        return build(Command.request_purchase_history, appId, null, pids);
    }

    public String changeProductProperties(String appId, String action, String[] pids) {
        return build(Command.change_product_properties, appId, action, pids);
    }

    public String checkPurchasability(String appId, String[] pids) {
        return build(Command.check_purchasability, appId, null, pids);
    }

    private String build(Command command, String appId, String action, String[] pids) {
        CommandRequest request = new CommandRequest();
        request.method = command.method();
        request.param = new CommandRequest.Param();
        request.param.appid = appId;
        request.param.action = action;
        // A null array leaves product_id null rather than an empty list.
        request.param.product_id = pids == null ? null : Arrays.asList(pids);
        // A new converter is fetched on every call.
        return ConverterFactory.getConverter().toJson(request);
    }
}
