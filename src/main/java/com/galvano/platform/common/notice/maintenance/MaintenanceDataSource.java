/*
 * Declares the asynchronous maintenance lookup shared by the repository and the network source.
 */
package com.galvano.platform.common.notice.maintenance;

import com.galvano.platform.common.JoypleResultCallback;

interface MaintenanceDataSource {

    void requestMaintenanceInfo(int gameCode, String lan, String mcc, JoypleResultCallback<MaintenanceInfo> callback);

}
