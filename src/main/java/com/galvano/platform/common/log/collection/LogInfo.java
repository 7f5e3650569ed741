/*
 * Wraps one log report as a JSON object, along with its LogType and a flag for saving it locally.
 * Builder fills the JSON through put helpers that swallow errors. JoypleLogManager copies a base
 * Builder for each report and adds common and device fields. One of setInfo, setError or setCrash
 * then sets log_type and data, and build creates the LogInfo. enableSendLog compares the type's
 * numeric value with a level to decide whether to send. The JSONObject constructor rebuilds a
 * report with no type, which always passes that check.
 */
package com.galvano.platform.common.log.collection;

import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.common.Market;
import com.galvano.platform.common.utils.ObjectUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class LogInfo {
    private JSONObject mInfoJson;
    private LogType mLogType;
    /**
     * Set to true only by setCrash.
     */
    private boolean mIsSaveLocalData = false;

    /**
     * Server stage written to the stage field; typeStr is the written value and branchKeyword is
     * searched for in the branch URL.
     */
    enum StageType {
        QA("qa", "joyple-qa"),
        REVIEW("review", "gbranchrev"),
        LIVE("live", "gbranch.joycityglobal"),
        NONE("", "");

        private String typeStr;
        private String branchKeyword;

        StageType(String str, String keyword) {
            this.typeStr = str;
            this.branchKeyword = keyword;
        }

        public String getTypeName() {
            return typeStr;
        }

        /**
         * Returns the first constant, in declaration order, whose keyword occurs in the URL. NONE
         * comes last and its empty keyword is contained in every string, so unmatched URLs also
         * end at NONE. Null or empty URLs return NONE directly.
         */
        public static StageType getStageTypeByBranchUrl(String branchUrl) {
            if (ObjectUtils.isEmpty(branchUrl)) {
                return NONE;
            } else {
                for (StageType stageType : values()) {
                    if (branchUrl.contains(stageType.branchKeyword)) {
                        return stageType;
                    }
                }

                return NONE;
            }
        }
    }

    public enum LogSubType {
        JOYPLE("joyple"),
        SYSTEM("system");

        private String typeStr;

        LogSubType(String str) {
            this.typeStr = str;
        }

        public String getTypeName() {
            return typeStr;
        }
    }

    /**
     * value is the send threshold checked in enableSendLog; both info types write the same
     * log_type name, info.
     */
    enum LogType {
        CRASH(1, "crash"),
        ERROR(2, "error"),
        INFO_BILLING(3, "info"),
        INFO_ACCOUNT(4, "info");

        private int value;
        private String typeStr;

        LogType(int value, String str) {
            this.value = value;
            this.typeStr = str;
        }

        public String getTypeName() {
            return typeStr;
        }

        public int getValue() {
            return this.value;
        }
    }

    private LogInfo(Builder builder) {
        this.mInfoJson = builder.infoJson;
        this.mLogType = builder.logType;
        this.mIsSaveLocalData = builder.isSaveLocalData;
    }

    /**
     * Used for reports read back from JSON: mLogType stays null and mIsSaveLocalData stays false.
     */
    public LogInfo(JSONObject infoJson) {
        this.mInfoJson = infoJson;
    }

    /**
     * With logLevel 2, for example, CRASH (1) and ERROR (2) pass and INFO_BILLING (3) does not. A
     * null type passes at any level.
     */
    public boolean enableSendLog(int logLevel) {
        if (mLogType == null || this.mLogType.getValue() <= logLevel) {
            return true;
        }

        return false;
    }

    public boolean IsSaveLocalData() {
        return mIsSaveLocalData;
    }

    public JSONObject getInfoJson() {
        return mInfoJson;
    }

    static class Builder {
        private JSONObject infoJson;
        private LogType logType;
        private boolean isSaveLocalData;


        /**
         * Every new report gets sdk, device_os_type and local_date. local_date is the current time
         * in microseconds as a string, so 1500 ms becomes "1500000".
         */
        Builder() {
            this.infoJson = new JSONObject();

            put("sdk", "joyple");
            put("device_os_type", "Android");
            put("local_date", String.valueOf(TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis())));
        }

        /**
         * Deep-copies the source by reparsing its JSON text, so edits here never touch the base
         * builder. If the copy fails, including when the source is null, an empty object is used.
         * local_date is rewritten so each copy has its own timestamp, while logType and
         * isSaveLocalData are not copied.
         */
        Builder(Builder builder) {
            try {
                this.infoJson = new JSONObject(builder.infoJson.toString());
            } catch (Exception e) {
                this.infoJson = new JSONObject();
            }

            put("sdk", "joyple");
            put("device_os_type", "Android");
            put("local_date", String.valueOf(TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis())));
        }

        LogInfo build() {
            return new LogInfo(this);
        }

        // Server Data
        Builder setStageType(StageType stageType) {
            put("stage", stageType.getTypeName());
            return this;
        }

        // Common Data
        Builder setLogSubType(LogSubType logSubType) {
            put("log_sub_type", logSubType.getTypeName());
            return this;
        }

        Builder setLogCode(int logCode) {
            put("log_code", logCode);
            return this;
        }

        // Device Data
        Builder setDeviceModelName(String deviceModel) {
            put("device_model", deviceModel);
            return this;
        }

        Builder setDeviceOsVersion(String deviceOsVersion) {
            put("device_os_version", deviceOsVersion);
            return this;
        }

        Builder setDeviceCodeName(String deviceCodeName) {
            put("device_codename", deviceCodeName);
            return this;
        }

        Builder setDeviceManufacturer(String deviceManufacturer) {
            put("device_manufacturer", deviceManufacturer);
            return this;
        }

        Builder setDeviceBrand(String deviceBrand) {
            put("device_brand", deviceBrand);
            return this;
        }

        Builder setDeviceApHardware(String deviceApHardware) {
            put("device_ap_hardware", deviceApHardware);
            return this;
        }

        Builder setDeviceApBoard(String deviceApBoard) {
            put("device_ap_board", deviceApBoard);
            return this;
        }

        Builder setDeviceFingerPrint(String deviceFingerPrint) {
            put("device_fingerprint", deviceFingerPrint);
            return this;
        }

        Builder setDeviceRooting(boolean isDeviceRooted) {
            put("device_rooting", isDeviceRooted ? "1" : "0");
            return this;
        }

        Builder setDeviceADID(String deviceADID) {
            put("device_adid", deviceADID);
            return this;
        }

        Builder setDeviceUDID(String deviceUDID) {
            put("device_udid", deviceUDID);
            return this;
        }

        Builder setDeviceMCC(String deviceMCC) {
            put("device_mcc", deviceMCC);
            return this;
        }

        Builder setDeviceMNC(String deviceMNC) {
            put("device_mnc", deviceMNC);
            return this;
        }

        Builder setDeviceCarrier(String deviceCarrier) {
            put("device_carrier", deviceCarrier);
            return this;
        }

        // App Data
        Builder setAppPackageName(String appPackageName) {
            put("app_package_name", appPackageName);
            return this;
        }

        Builder setAppVersionName(String appVersionName) {
            put("app_version", appVersionName);
            return this;
        }

        Builder setAppVersionCode(int appBuildVersion) {
            put("app_build_version", appBuildVersion);
            return this;
        }

        Builder setJoypleGameCode(int joypleGameCode) {
            put("joyple_game_code", joypleGameCode);
            return this;
        }

        Builder setJoypleSdkVersion(String joypleSdkVersion) {
            put("joyple_sdk_version", joypleSdkVersion);
            return this;
        }

        Builder setJoypleUserKey(JoypleUser user) {
            // With no user, joyple_userkey is left out entirely.
            if (user != null)
                put("joyple_userkey", user.getUserKey());
            return this;
        }

        Builder setMarketType(Market market) {
            // A null market, or an exception from GetMarketCode, leaves market_type out.
            try {
                put("market_type", market.GetMarketCode(false));
            } catch (Exception e) {

            }

            return this;
        }

        Builder setInfo(String infoData) {
            // Every info report is typed INFO_BILLING, value 3, whatever the caller passes.
            this.logType = LogType.INFO_BILLING;
            put("log_type", LogType.INFO_BILLING.getTypeName());
            put("data", infoData);

            return this;
        }

        Builder setError(int errorCode, String errorMessage, ExtraLogInfo... extraLogInfos) {
            this.logType = LogType.ERROR;
            put("log_type", LogType.ERROR.getTypeName());

            JSONObject errorJSONObj = new JSONObject();
            putWithJSONObject(errorJSONObj, "error_code", errorCode);
            putWithJSONObject(errorJSONObj, "error_message", errorMessage);

            // error_extra is added only when extras are given; a repeated key keeps the last
            // value.
            if (extraLogInfos.length > 0) {
                JSONObject errorExtraJSONObj = new JSONObject();

                for (ExtraLogInfo info : extraLogInfos) {
                    putWithJSONObject(errorExtraJSONObj, info.getKey(), info.getValue());
                }

                putWithJSONObject(errorJSONObj, "error_extra", errorExtraJSONObj);
            }

            put("data", errorJSONObj);

            return this;
        }

        Builder setCrash(Throwable throwable) {
            // Crash is the only type flagged for local saving.
            this.isSaveLocalData = true;
            this.logType = LogType.CRASH;
            put("log_type", LogType.CRASH.getTypeName());

            JSONObject crashJSONObject = new JSONObject();
            putWithJSONObject(crashJSONObject, "reason", throwable.toString());

            StringBuilder buff = new StringBuilder();
            // Writes one frame per line, then for each cause down the chain a "Caused by:" line
            // followed by that cause's frames.
            for (StackTraceElement st : throwable.getStackTrace()) {
                buff.append(st.toString());
                buff.append("\n");
            }

            for (Throwable t = throwable.getCause(); t != null; t = t.getCause()) {
                buff.append("Caused by: ");
                buff.append(t.toString());
                buff.append("\n");
                for (StackTraceElement st : t.getStackTrace()) {
                    buff.append(st.toString());
                    buff.append("\n");
                }
            }

            putWithJSONObject(crashJSONObject, "call_stack", buff.toString());
            put("data", crashJSONObject);
            return this;
        }

        /**
         * Android's JSONObject.put removes the key for a null value and throws for a null key or a
         * non-finite number; those thrown cases are dropped silently here.
         */
        private void put(String key, Object value) {
            try {
                this.infoJson.put(key, value);
            } catch (Exception e) {

            }
        }

        /**
         * A null target is replaced by a local object that is then discarded, so the value is lost
         * instead of raising an exception.
         */
        private void putWithJSONObject(JSONObject jsonObject, String key, Object value) {
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }

            try {
                jsonObject.put(key, value);
            } catch (Exception e) {

            }
        }

        @Override
        public String toString() {
            // Prints the report's JSON text.
            if (infoJson != null) {
                return infoJson.toString();
            }
            return super.toString();
        }
    }
}
