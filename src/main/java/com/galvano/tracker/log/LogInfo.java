/*
 * Immutable record built through its Builder: a log code and name are required, and the data map
 * is optional.
 */
package com.galvano.tracker.log;

import java.util.Map;

/** One record of a tracker API call: its code, its name and the call's data. */
public class LogInfo {

    private final int logCode;
    private final String logName;
    /**
     * The builder's map is kept by reference and not copied, so later changes to it show up here.
     */
    private final Map<String, Object> data;

    private LogInfo(Builder builder) {
        this.logCode = builder.logCode;
        this.logName = builder.logName;
        this.data = builder.data;
    }

    @Override
    public String toString() {
        // This text is what LogManager writes to the log. A null data map prints as "null".
        return "LogInfo{log_code=" + logCode + ", log_name=" + logName + ", data=" + data + "}";
    }

    public static class Builder {
        private final int logCode;
        private final String logName;
        /**
         * Stays null unless data() is called.
         */
        private Map<String, Object> data;

        public Builder(int logCode, String logName) {
            this.logCode = logCode;
            this.logName = logName;
        }

        public Builder data(Map<String, Object> data) {
            this.data = data;
            return this;
        }

        public LogInfo build() {
            return new LogInfo(this);
        }
    }
}
