/*
 * Caches the most recent maintenance notice between requests and delegates every fetch to the
 * remote data source. Each successful result, even a null one, replaces the cache before the
 * caller's callback runs, and failures leave the previous notice in place.
 */
package com.galvano.platform.common.notice.maintenance;

import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;

class MaintenanceRepository implements MaintenanceDataSource {

    private static MaintenanceRepository INSTANCE;
    private MaintenanceDataSource mMaintenanceRemoteDataSource;

    private MaintenanceInfo mCachedMaintenanceInfo;

    private MaintenanceRepository(MaintenanceDataSource maintenanceRemoteDataSource) {
        this.mMaintenanceRemoteDataSource = maintenanceRemoteDataSource;
    }
    //singleton
    public static MaintenanceRepository getInstance(MaintenanceDataSource maintenanceRemoteDataSource) {
        // Only the first call's data source is kept; later arguments are ignored.
        if (INSTANCE == null) {
            INSTANCE = new MaintenanceRepository(maintenanceRemoteDataSource);
        }

        return INSTANCE;
    }
    @Override
    public void requestMaintenanceInfo(int gameCode, String lan, String mcc, final JoypleResultCallback<MaintenanceInfo> callback) {
        mMaintenanceRemoteDataSource.requestMaintenanceInfo(gameCode, lan, mcc, new JoypleResultCallback<MaintenanceInfo>() {

            @Override
            public void onResult(JoypleResult<MaintenanceInfo> result) {

                if(result.isSuccess())
                {
                    // Updating the cache before calling back lets the caller read the new notice
                    // through getMaintenanceInfo inside its own callback.
                    refreshCache(result.getContent());
                }
                callback.onResult(result);

            }
        });
    }

    /**
     * Save Cache
     */
    private void refreshCache(MaintenanceInfo maintenanceInfo)
    {
        mCachedMaintenanceInfo =  maintenanceInfo;
    }

    public MaintenanceInfo getMaintenanceInfo()
    {
        return mCachedMaintenanceInfo;
    }
}
