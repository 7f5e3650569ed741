/*
 * Writes log entries about account HTTP traffic and sends client-side failures to a server log
 * endpoint. httpErrorLog sends a failed Response to one of two private formatters: one for errors
 * that carry an API error from the server, one for client-side exceptions with a timestamp and a
 * dump of the request. clientErrorToServer turns a request and an exception into two JSON
 * parameters: request info, and the stack frames from this package. It posts them as a guest JSON
 * request. Shared static state is the settable logLevel, read by isDebug and isRelease, and one
 * date formatter.
 */
package com.galvano.platform.account.internal;

import android.annotation.SuppressLint;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.log.LogLevel;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.JoypleUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoypleAccountLogger {
    static final String TAG = JoypleUtil.GetClassTagName(JoypleAccountLogger.class);
    static final String JOYPLE_PKG = "com.galvano";
    /**
     * Error code of a client exception that clientExceptionLog treats as a network failure and
     * ends on early.
     */
    private static final int NETWORK_ERROR_CODE = -400;

    /**
     * Built once, when the class initializes, from the content server URL the JoypleServer
     * singleton returns at that moment; a later change to that URL is not seen here.
     */
    static final String SERVER_LOG_URI = JoypleServer.getInstance().getContentServerUrl() + "/logs/client/add";
    protected static LogLevel logLevel = LogLevel.RELEASE;

    /**
     * Gives the time stamp in clientExceptionLog as year-month-day hour:minute:second.
     */
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static boolean isDebug() {
        // Compares enum ordinals, so any level declared at or before DEBUG counts as debug.
        return logLevel.ordinal() <= LogLevel.DEBUG.ordinal();
    }

    public static boolean isRelease() {
        return logLevel.ordinal() == LogLevel.RELEASE.ordinal();
    }

    public static LogLevel getLogLevel() {
        return logLevel;
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static void httpResponseLog(Response response) {
        final String log = new StringBuilder()
            .append("[ HTTP Request/Response Log ]")
            .append("\n - URI : %s")
            .append("\n - Parameter : %s")
            .append("\n - HTTP responseCode : %d")
            .append("\n - STATE : %s")
            .append("\n\n\n")
            .toString();

        // The four arguments fill the %s, %s, %d and %s slots of the template in order, so their
        // count and types must keep matching it.
        JoypleLogger.i(log, response.getRequest().getApiPath(), response.getRequest().getParams().toString(), response.getResponseCode(), response.getJoypleObject().toString());
    }

    public static void httpErrorLog(Response response) {
        // An API error on the response means the server answered with an error; without one the
        // failure came from the client side.
        if (response.getAPIError() == null) {
            clientExceptionLog(response);
        } else {
            serverExceptionLog(response);
        }
    }

    private static void serverExceptionLog(Response response) {
        final String log = new StringBuilder()
            .append("[ Joyple API Server ErrorLog ]")
            .append("\n - URI : %s")
            .append("\n - RequestBody : %s")
            .append("\n - HTTP responseCode : %d")
            .append("\n - HTTP responseBody : %s")
            .append("\n - API errorCode : %d")
            .append("\n - API errorType : %s")
            .toString();


        final Request request = response.getRequest();

        // Each request field falls back to "" when the response has no request, so the server log
        // is written even then.
        JoypleLogger.e(response.getException(), log,
                (request != null) ? request.getApiPath() : "",
                (request != null) ? request.getParams().toString() : "",
                response.getResponseCode(),
                response.getResponseBody(),
                response.getAPIError().getErrorCode(),
                response.getAPIError().getErrorType());
    }

    private static void clientExceptionLog(Response response) {
        final String log = new StringBuilder()
            .append("[ Joyple Client ErrorLog, time:%s ]")
            .append("\n - Exception: %s")
            .append("\n - errorCode: %d")
            .append("\n - errorMessage: %s")
            .append("\n[ HTTP Request Logs ]\n%s")
            .toString();

        final Request request = response.getRequest();
        StringBuilder requestLog = new StringBuilder();
        // Any exception while reading request fields is swallowed, so the lines added before it
        // stay and the error log is still written; with a null request the dump is empty.
        try {
            String apiPath = request.getApiPath();
            requestLog.append("\n - API URL: " + apiPath);
            requestLog.append("\n - Method: " + request.getMethod());
            requestLog.append("\n - Headers: \n" + Response.getArrangeHeaders(request.getHeaders()));
            requestLog.append("\n - RequestBody: " + request.getRequestBody());
        } catch (Exception e2) {}

        JoypleException je = response.getException();
        // The arguments fill the template's five slots in order: time, exception, code, message,
        // request dump.
        JoypleLogger.e(je, log, sdf.format(new Date()), je, je.getErrorCode(), je.getMessage(), requestLog.toString());

        // NETWORK 에러는 추가 로그를 남기지 않는다
        if (je.getErrorCode() == NETWORK_ERROR_CODE) {
            return;
        }

        JoypleLogger.d(" clientErrorToServer(), exception:%s", je.getMessage());
    }

    public static void clientErrorToServer(Request request, Exception e) {
        // apiInfo
        JSONObject apiInfoObj = new JSONObject();
        // A failure on any put leaves the object with only the keys added before it, and the
        // report is still sent.
        try {
            apiInfoObj.put("path", request.getApiPath());
            apiInfoObj.put("method", request.getMethod());
            apiInfoObj.put("requestBody", request.getRequestBody());
        } catch (Exception e2) {
            // 값 입력에 실패함. 추가하지 않음.
        }

        // errorInfo
        JSONArray errorArr = new JSONArray();
        StackTraceElement[] stackArray = e.getStackTrace();
        // Counts only kept frames, so indices stay contiguous: frames [android, com.galvano.A,
        // java, com.galvano.B] give 0 and 1.
        int index = 0;
        for (StackTraceElement element : stackArray) {
            String className = element.getClassName();
            String methodName = element.getMethodName();
            // Each kept frame carries the same exception message.
            String errorMessage = e.getMessage();
            int lineNumber = element.getLineNumber();

            // Keeps only frames whose class name contains the package prefix: with com.galvano.X
            // present and java.lang.Thread absent, only com.galvano.X frames are sent.
            if (className.contains(JOYPLE_PKG) == false) {
                continue;
            }

            JSONObject errorObj = new JSONObject();
            try {
                errorObj.put("errorIndex", index);
                errorObj.put("errorMessage", errorMessage);
                errorObj.put("className", className);
                errorObj.put("methodName", methodName);
                errorObj.put("lineNumber", lineNumber);
            } catch (JSONException e1) {
                // 값 입력에 실패함.
            }
            // An object is added even when a put failed, so a report entry may lack some keys.
            errorArr.put(errorObj);

            // errorArr에 Object를 추가하기 위한 index
            index++;
        }

        JoypleAppRequest serverlogRequest = new JoypleAppRequest(SERVER_LOG_URI);
        // Sent as a guest request with a JSON body holding errorInfo and apiInfo.
        serverlogRequest.setRequestType(Request.RequestType.GUEST);
        serverlogRequest.setBodyType(Request.BodyType.JSON);

        serverlogRequest.addParameter("errorInfo", errorArr);
        serverlogRequest.addParameter("apiInfo", apiInfoObj);

        // Both callbacks only write a debug line, so the report is never retried and its outcome
        // reaches no caller.
        serverlogRequest.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject jsonObject, Response response) {
                JoypleLogger.d(TAG + " :%s", "clientErrorToServer() - onSuccess");
            }

            @Override
            public void onError(Response response) {
                JoypleLogger.d(TAG + " :%s", "clientErrorToServer() - onFailed");
            }
        });
    }

    public static void clientErrorToServer(Exception e) {
    }
}
