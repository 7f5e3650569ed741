/*
 * RequestAsyncTask fills it once. parse sorts a reply into SUCCESS or API_ERROR and otherwise
 * falls back to CLIENT_ERROR, while fail records a failure state with a template error. A success
 * keeps the whole reply as a JoypleObject, and an API error keeps the server's error object plus
 * an exception carrying it. Callers such as JoypleAppRequest may replace the API error afterwards.
 */
package com.galvano.platform.account.net;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

import java.util.Map;

/**
 * Outcome of a Request: the reply {"status":1,...} is SUCCESS, {"status":0,"error":{...}} is
 * API_ERROR; no reply is NETWORK_ERROR and an unreadable one CLIENT_ERROR.
 */
public class Response {

    public enum State { SUCCESS, API_ERROR, NETWORK_ERROR, CLIENT_ERROR }

    private final Request request;
    /**
     * Starts as CLIENT_ERROR, so a Response that is never parsed or failed reads as an unreadable
     * reply.
     */
    private State state = State.CLIENT_ERROR;
    private int responseCode;
    private String responseBody;
    private JoypleObject joypleObject;
    private JoypleAPIError apiError;
    private JoypleException exception;

    Response(Request request) {
        this.request = request;
    }

    void parse(int code, String body) {
        responseCode = code;
        responseBody = body;
        try {
            JSONObject json = new JSONObject(body);
            // Only status 1 is success; a missing status reads as 0.
            if (json.optInt("status") == 1) {
                state = State.SUCCESS;
                joypleObject = new JoypleObject(json);
                return;
            }
            // Example:
            // {"status":0,"error":{"errorCode":-103,"errorType":"SERVER_EXPIRED_ACCESS_TOKEN"}}
            // gives API_ERROR with code -103.
            if (json.optJSONObject("error") != null) {
                state = State.API_ERROR;
                apiError = new JoypleAPIError(json.optJSONObject("error"));
                exception = new JoypleException(apiError.getErrorType());
                exception.setAPIError(apiError);
                return;
            }
        } catch (Exception ignored) {
            // not the reply envelope
        }
        // Reached for text that is not JSON, for an empty body, and for JSON with neither status 1
        // nor an error object.
        fail(State.CLIENT_ERROR, "INVALID_RESPONSE");
    }

    void fail(State failState, String message) {
        state = failState;
        exception = new JoypleException(message);
        // The template goes only to the exception and apiError stays null, which is why
        // JoypleAppRequest fills apiError in on error.
        exception.setAPIError(JoypleException.getApiErrorTemplateJoypleObject(failState));
    }

    boolean isSuccess() {
        return state == State.SUCCESS;
    }

    /**
     * Formats headers one per line with a three-space indent, for logging.
     */
    public static String getArrangeHeaders(Map<String, String> headers) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> h : headers.entrySet()) {
            text.append("   ").append(h.getKey()).append(": ").append(h.getValue()).append('\n');
        }
        return text.toString();
    }

    public Request getRequest() {
        return request;
    }

    public State getState() {
        return state;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public JoypleObject getJoypleObject() {
        return joypleObject;
    }

    public JoypleAPIError getAPIError() {
        return apiError;
    }

    public void setAPIError(JoypleAPIError apiError) {
        this.apiError = apiError;
    }

    public JoypleException getException() {
        return exception;
    }
}
