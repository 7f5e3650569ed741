/*
 * Routes log entries between a network source and a local source. Entries flagged for local saving
 * go straight to the local store; others go to the network first and are saved locally only when
 * that fails. Listing and deleting use the local source alone. The sources are fixed by the first
 * getInstance call, and arguments on later calls are ignored.
 */
package com.galvano.platform.common.log.collection;

import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;

import java.util.List;

public class LogRepository implements LogDataSource {
    private static LogRepository INSTANCE = null;
    private LogDataSource mLogNetworkDataSource;
    private LogDataSource mLogLocalDataSource;

    /**
     * Package-private, so code in this package can build an instance with its own sources apart
     * from the shared one.
     */
    LogRepository(LogDataSource logNetworkDataSource, LogDataSource logLocalDataSource) {
        this.mLogNetworkDataSource = logNetworkDataSource;
        this.mLogLocalDataSource = logLocalDataSource;
    }

    protected static LogRepository getInstance(LogDataSource logNetworkDataSource, LogDataSource logLocalDataSource) {
        if (INSTANCE == null) {
            INSTANCE = new LogRepository(logNetworkDataSource, logLocalDataSource);
        }
        return INSTANCE;
    }

    @Override
    public void sendLogInfo(LogInfo log, JoypleResultCallback<Void> callback) {
        // IsSaveLocalData() picks the path: true skips the network entirely.
        if (log.IsSaveLocalData()) {
            saveLogInfoInLocal(log, callback);
        } else {
            sendLogInfoToJoypleServer(log, callback);
        }
    }

    private void saveLogInfoInLocal(final LogInfo logInfo, final JoypleResultCallback<Void> callback) {
        //로컬에 저장
        mLogLocalDataSource.sendLogInfo(logInfo, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                // The local result is passed on unchanged.
                callback.onResult(result);
            }
        });
    }

    private void sendLogInfoToJoypleServer(final LogInfo logInfo, final JoypleResultCallback<Void> callback) {
        //1. 조이플 서버에 전송
        mLogNetworkDataSource.sendLogInfo(logInfo, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> resultNet) {
                // On success the local store is left untouched and the network result goes
                // straight back.
                if (resultNet.isSuccess()) {
                    //2. 성공이면 끝
                    callback.onResult(resultNet);
                } else {
                    //3. 실패면 로컬 DB에 저장
                    //로컬 저장 결과와 관계없이 서버 전송 결과를 내보낸다
                    saveLogInfoInLocal(logInfo, new JoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> resultLocal) {
                            // The caller hears back only after the local save finishes; with
                            // LogLocalDataSource, an entry lacking "local_date" fails that save,
                            // yet the caller still receives just the network failure.
                            callback.onResult(resultNet);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void getLogInfos(JoypleResultCallback<List<LogInfo>> callback) {
        //로컬에서 전체 리스트를 가져온다
        mLogLocalDataSource.getLogInfos(new JoypleResultCallback<List<LogInfo>>() {
            @Override
            public void onResult(JoypleResult<List<LogInfo>> result) {
                callback.onResult(result);
            }
        });
    }

    @Override
    public void deleteLogInfo(String id, LogInfo log, JoypleResultCallback<Void> callback) {
        //로컬 데이터에서 삭제한다.
        mLogLocalDataSource.deleteLogInfo(id, log, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                callback.onResult(result);
            }
        });
    }
}
