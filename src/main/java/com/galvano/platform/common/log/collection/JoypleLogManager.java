/*
 * Builds crash, error and info reports as LogInfo objects and sends them through LogRepository,
 * which is created from a network data source and a local data source. initialize must run first.
 * It creates the repository and a base builder holding app package fields, and it installs a
 * default uncaught-exception handler that sends a crash report before passing the crash on.
 * startWithLogLevel sets the numeric threshold that filters report types. It also resends cached
 * reports one at a time, deleting each one after a successful send. getBuilder stamps every report
 * with game, user, device and server-stage fields.
 */
package com.galvano.platform.common.log.collection;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleThreadManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class JoypleLogManager {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleLogManager.class);
    private static final String JOYPLE_CHASH_HANDLER_PACKAGE_NAME = "com.galvano.platform";
    private static final String DEFAULT_CHASH_HANDLER_PACAGE_NAME = "com.android.internal.os";

    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static JoypleLogManager INSTANCE;

    /**
     * Replaced for each cached report in the resend loop. The send and delete callbacks count it
     * down, so the loop waits for one report to finish before starting the next.
     */
    private CountDownLatch latch;
    /**
     * Set only by initialize, like mBaseLogInfoBuilder; sending a report before initialize has run
     * finds these null.
     */
    private LogRepository mLogRepository;
    private LogInfo.Builder mBaseLogInfoBuilder;

    /**
     * Threshold compared in LogInfo.enableSendLog: a type is sent when its value is at most this.
     * The default 1 sends only crashes (CRASH=1), 2 adds errors, and 3 or more adds info reports
     * (INFO_BILLING=3).
     */
    private int mLogLevel = 1;
    /**
     * True while a resend pass runs, so a second startWithLogLevel call only updates the level
     * instead of starting a parallel pass.
     */
    private boolean mIsWorking = false;

    public static JoypleLogManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new JoypleLogManager();
        }

        return INSTANCE;
    }

    private JoypleLogManager() {
    }

    /**
     * Must run before any report is built or sent. With a null context, nothing is set up and no
     * crash handler is installed.
     */
    public void initialize(Context context) {
        if (context == null) {
            JoypleLogger.eWithForce("Failed to initialize JoypleLogManager ( \"Context is null\" )");
            return;
        }

        mLogRepository = LogRepository.getInstance(LogNetworkDataSource.getInstance(), LogLocalDataSource.getInstance(context));
        mBaseLogInfoBuilder = getBaseLogInfoBuilder(context);

        // Captured before replacement so the new handler can forward the crash after the crash
        // report is sent.
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

        // A handler whose class lies under com.galvano.platform counts as already installed, so
        // calling this again does not wrap the chain a second time.
        if (oldHandler != null && oldHandler.getClass().getName().startsWith(JOYPLE_CHASH_HANDLER_PACKAGE_NAME)) {
            JoypleLogger.d(TAG + "UncaughtExceptionHandler was already installed, doing nothing!");
        } else {
            // The warning is logged only for the platform's own default handler package; handlers
            // from other packages are wrapped without a message.
            if (oldHandler != null && oldHandler.getClass().getName().startsWith(DEFAULT_CHASH_HANDLER_PACAGE_NAME)) {
                JoypleLogger.d("IMPORTANT WARNING! You already have an UncaughtExceptionHandler, are you sure this is correct? If you use a custom UncaughtExceptionHandler, you must initialize it AFTER JoypleSDK Installing anyway, but your original handler will not be called!");
            }
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(final Thread t, final Throwable e) {
                    JoypleLogger.e(e, TAG + "App has crashed");
                    // The previous handler is called only from this callback, after sendCrashLog
                    // reports a result, and is skipped when there was none.
                    sendCrashLog(e, new JoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> result) {
                            if (oldHandler != null) {
                                oldHandler.uncaughtException(t, e);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * The new level applies at once even when a pass is already running; only a second pass is
     * refused.
     */
    public void startWithLogLevel(int logLevel) {
        mLogLevel = logLevel;
        if (mIsWorking) {
            JoypleLogger.d("JoypleLogManager is already started!");
            return;
        } else {
            mIsWorking = true;
            JoypleLogger.d("JoypleLogManager Start to Send Cached LogInfo!");

            // The cached-report read is started on JoypleThreadManager, not on the calling thread.
            JoypleThreadManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    mLogRepository.getLogInfos(new JoypleResultCallback<List<LogInfo>>() {
                        @Override
                        public void onResult(JoypleResult<List<LogInfo>> result) {
                            // A failed or empty read skips the loop but still clears mIsWorking
                            // below.
                            if (result.isSuccess() && result.getContent().size() > 0) {
                                JoypleLogger.d("JoypleLogManager Cached LogInfo Size : " + result.getContent().size());
                                for (final LogInfo logInfo : result.getContent()) {
                                    // Any exception inside an iteration is swallowed and the loop
                                    // moves to the next report. This includes a report without
                                    // local_date, which is skipped before sending, and an
                                    // interrupt during await or sleep.
                                    try {
                                        // Each iteration gets a fresh latch, so await below blocks
                                        // until this report's send fails or its delete finishes.
                                        latch = new CountDownLatch(1);
                                        // local_date is the microsecond timestamp set by
                                        // LogInfo.Builder. It serves as the id passed to
                                        // deleteLogInfo.
                                        final String localDate = logInfo.getInfoJson().getString("local_date");

                                        mLogRepository.sendLogInfo(logInfo, new JoypleResultCallback<Void>() {
                                            @Override
                                            public void onResult(JoypleResult<Void> result) {
                                                JoypleLogger.d("JoypleLogManager : " + result.toString());
                                                // A failed send releases the latch without deleting,
                                                // so the report stays cached for a later pass.
                                                if (!result.isSuccess()) {
                                                    latch.countDown();
                                                    return;
                                                }
                                                mLogRepository.deleteLogInfo(localDate, logInfo, new JoypleResultCallback<Void>() {
                                                    @Override
                                                    public void onResult(JoypleResult<Void> result) {
                                                        latch.countDown();
                                                    }
                                                });
                                            }
                                        });

                                        latch.await();
                                        // Waits 1.5 seconds between consecutive reports.
                                        Thread.sleep(1500);

                                    } catch (Exception e) {

                                    }
                                }

                            }

                            // Cleared only inside the read callback, so a new pass can start only
                            // after getLogInfos has reported.
                            mIsWorking = false;
                            JoypleLogger.d("JoypleLogManager Finish to Send Cached LogInfo!");
                        }
                    });
                }
            });
        }
    }

    /**
     * Info reports have type value 3, so they are sent only when the level is 3 or more. No caller
     * callback is involved.
     */
    public void sendInfoLog(LogInfo.LogSubType logSubType, int logCode, String infoLog) {
        LogInfo.Builder builder = getBuilder(logSubType, logCode);
        builder.setInfo(infoLog);
        this.sendLogInfo(builder.build(), null);
    }

    /**
     * Copies the error code and message out of the result, then applies the same filtering as the
     * overload below.
     */
    public void sendErrorLog(LogInfo.LogSubType logSubType, int logCode, JoypleResult joypleResult, ExtraLogInfo... extraLogInfo) {
        this.sendErrorLog(logSubType, logCode, joypleResult.getErrorCode(), joypleResult.getErrorMessage(), extraLogInfo);
    }

    public void sendErrorLog(LogInfo.LogSubType logSubType, int logCode, int errorCode, String errorMessage, ExtraLogInfo... extraLogInfo) {
        // Error codes 1 and -3422 are never reported.
        if (errorCode == 1 || errorCode == -3422) {
            return;
        }

        LogInfo.Builder builder = getBuilder(logSubType, logCode);
        builder.setError(errorCode, errorMessage, extraLogInfo);
        this.sendLogInfo(builder.build(), null);
    }

    /**
     * Crash reports use code 99999 and have no sub type. The callback is what lets the crash
     * handler continue the chain.
     */
    private void sendCrashLog(Throwable e, JoypleResultCallback<Void> callback) {
        LogInfo.Builder builder = getBuilder(LogCode.JOYPLE_LOG_CRASH);
        builder.setCrash(e);
        this.sendLogInfo(builder.build(), callback);
    }

    private void sendLogInfo(final LogInfo logInfo, final JoypleResultCallback<Void> callback) {
        // Filtered reports still report success, so the crash handler chain continues even at
        // level 0, which filters out crashes too.
        if (!logInfo.enableSendLog(mLogLevel)) {
            if (callback != null) {
                callback.onResult(JoypleResult.getSuccessResult());
            }
            return;
        }

        // The repository's result is passed through unchanged; a null callback is allowed.
        mLogRepository.sendLogInfo(logInfo, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Starts from a copy of the base builder, so each report shares the app fields but gets its
     * own JSON and a fresh local_date.
     */
    private LogInfo.Builder getBuilder(int logCode) {
        LogInfo.Builder logInfoBuilder = new LogInfo.Builder(mBaseLogInfoBuilder);
        logInfoBuilder.setLogCode(logCode);

        // The SDK version is a fixed string. The user key is added only when Profile returns a
        // local user.
        logInfoBuilder.setJoypleGameCode(GameInfoManager.GetInstance().GetGameCode())
                .setJoypleSdkVersion("2.16.3")
                .setJoypleUserKey(Profile.getLocalUser())
                .setMarketType(GameInfoManager.GetInstance().GetMarket());

        // device_os_version takes Build.VERSION.SDK, the API level as a string, and rooting is
        // stored as "1" or "0".
        logInfoBuilder.setDeviceUDID(DeviceUtilsManager.getInstance().getDeviceId())
                .setDeviceCarrier(DeviceUtilsManager.getInstance().getVendor())
                .setDeviceMCC(DeviceUtilsManager.getInstance().getMcc())
                .setDeviceMNC(DeviceUtilsManager.getInstance().getMnc())
                .setDeviceModelName(android.os.Build.MODEL)
                .setDeviceOsVersion(android.os.Build.VERSION.SDK)
                .setDeviceCodeName(android.os.Build.DEVICE)
                .setDeviceManufacturer(android.os.Build.MANUFACTURER)
                .setDeviceBrand(android.os.Build.BRAND)
                .setDeviceApHardware(android.os.Build.HARDWARE)
                .setDeviceApBoard(android.os.Build.BOARD)
                .setDeviceFingerPrint(android.os.Build.FINGERPRINT)
                .setDeviceRooting(DeviceUtilsManager.getInstance().isRooted())
                .setDeviceADID(GameInfoManager.GetInstance().GetGoogleAdid());

        // The stage is found by matching keywords in the current branch URL. For example, a URL
        // containing joyple-qa gives "qa".
        logInfoBuilder.setStageType(LogInfo.StageType.getStageTypeByBranchUrl(JoypleServer.getInstance().getBranchUrl()));

        return logInfoBuilder;
    }

    private LogInfo.Builder getBuilder(LogInfo.LogSubType logSubType, int logCode) {
        LogInfo.Builder builder = getBuilder(logCode);
        builder.setLogSubType(logSubType);
        return builder;
    }

    /**
     * Holds the fields that stay fixed for the run: package name, version code and version name,
     * plus the defaults every Builder adds. If the package lookup fails, only those defaults
     * remain.
     */
    private LogInfo.Builder getBaseLogInfoBuilder(Context context) {

        LogInfo.Builder builder = new LogInfo.Builder();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            builder.setAppPackageName(context.getPackageName())
                    .setAppVersionCode(packageInfo.versionCode)
                    .setAppVersionName(packageInfo.versionName);


        } catch (PackageManager.NameNotFoundException e) {

        }
        return builder;
    }
}
