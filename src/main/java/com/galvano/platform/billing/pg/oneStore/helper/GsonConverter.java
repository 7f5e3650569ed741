/*
 * Serializes command requests to JSON and parses JSON text into Response objects, using one Gson
 * instance for the converter's lifetime.
 */
package com.galvano.platform.billing.pg.oneStore.helper;

import com.google.gson.Gson;
import com.galvano.platform.billing.pg.oneStore.pdu.CommandRequest;
import com.galvano.platform.billing.pg.oneStore.pdu.Response;

public class GsonConverter implements Converter {

    /**
     * Created once in the constructor and reused for both directions.
     */
    private final Gson mGson;

    public GsonConverter() {
        mGson = new Gson();
    }

    @Override
    public String toJson(CommandRequest request) {
        return mGson.toJson(request);
    }

    @Override
    public Response fromJson(String json) {
        return mGson.fromJson(json, Response.class);
    }
}
