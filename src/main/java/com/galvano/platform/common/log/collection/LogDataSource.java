/*
 * Asynchronous contract for log storage: read cached reports, send one report, and delete one
 * report by id, each reporting through a callback.
 */
package com.galvano.platform.common.log.collection;

import com.galvano.platform.common.JoypleResultCallback;

import java.util.List;

public interface LogDataSource {
    void getLogInfos(JoypleResultCallback<List<LogInfo>> callback);

    void sendLogInfo(LogInfo logInfo, JoypleResultCallback<Void> callback);

    void deleteLogInfo(String id, LogInfo log, JoypleResultCallback<Void> callback);
}
