/*
 * Two-way JSON mapping for the plugin protocol, covering outgoing CommandRequest objects and
 * incoming Response objects; ConverterFactory supplies the implementation.
 */
package com.galvano.platform.billing.pg.oneStore.helper;

import com.galvano.platform.billing.pg.oneStore.pdu.CommandRequest;
import com.galvano.platform.billing.pg.oneStore.pdu.Response;

/** Turns plugin commands into JSON and plugin replies into Response. */
public interface Converter {
    String toJson(CommandRequest request);

    Response fromJson(String json);
}
