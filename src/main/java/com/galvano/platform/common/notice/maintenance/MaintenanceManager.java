/*
 * Fronts the maintenance feature for the rest of the SDK: it fetches the current notice through
 * the repository and answers every later question from the repository's cached result.
 * requestMaintenanceInfo has to complete before the dialog and the is-maintenance checks see
 * anything, since those read the cache and treat null as no maintenance. The dialog path formats
 * the start and end times, offers a detail button when a URL exists, and reports completion
 * through the callback when the user confirms or presses back.
 */
package com.galvano.platform.common.notice.maintenance;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleThreadManager;
import com.galvano.platform.common.Market;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.internal.JoypleDialog;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.DeviceUtilsManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MaintenanceManager {
    /**
     * Created on the first getInstance call and wired to the repository and network singletons.
     */
    private static MaintenanceManager INSTANCE;
    private static final String PROTOCOL_DELIMITER = "://";
    private static final String DEFAULT_PROTOCOL = "http";

    private MaintenanceRepository mMaintenanceRepository;

    private MaintenanceManager(MaintenanceRepository maintenanceRepository) {
        this.mMaintenanceRepository = maintenanceRepository;
    }

    //싱글톤
    public static MaintenanceManager getInstance() {

        if (INSTANCE == null) {
            INSTANCE = new MaintenanceManager(MaintenanceRepository.getInstance(MaintenanceNetworkDataSource.getInstance(JoypleThreadManager.getInstance())));
        }

        return INSTANCE;
    }

    //서버 통신
    public void requestMaintenanceInfo(Context context, final JoypleResultCallback<MaintenanceInfo> callback) {

        // A null context is reported as failure -500 with "CONTEXT_NULL" before any network work.
        if (context == null) {
            callback.onResult(JoypleResult.getFailResult(-500, "CONTEXT_NULL"));
            return;
        }

        // Device MCC, SDK language and game code become the request's mcc, lan and gcode
        // parameters.
        final String mcc = DeviceUtilsManager.getMcc(context);
        final String language = GameInfoManager.GetInstance().GetJoypleLanguage();
        final int gameCode  = GameInfoManager.GetInstance().GetGameCode();
        mMaintenanceRepository.requestMaintenanceInfo(gameCode, language, mcc, new JoypleResultCallback<MaintenanceInfo>() {
            @Override
            public void onResult(JoypleResult<MaintenanceInfo> result) {

                // Failures are only logged here; the caller receives the same result either way,
                // and on success the repository has already updated its cache.
                if(!result.isSuccess())
                {
                    JoypleLogger.d("requestMaintenanceInfo fail");
                }
                callback.onResult(result);
            }
        });
    }

    /*
    Getter
     */
    public MaintenanceInfo getMaintenanceInfo() {
        return mMaintenanceRepository.getMaintenanceInfo();
    }

    //팝업 띄우기
    public void showMaintenanceInfoDialog(Activity activity, boolean isCurrent, final JoypleResultCallback<Void> callback) {

        if (activity == null) {
            // A null activity fails with -500 and no dialog.
            callback.onResult(JoypleResult.getFailResult(-500, "ACTIVTY_IS_NULL"));
            return;
        }

        final MaintenanceInfo maintenanceInfo = getMaintenanceInfo();

        //MaintenanceInfo 가 없을 경우
        if (maintenanceInfo == null) {
            callback.onResult(JoypleResult.getSuccessResult());
            return;
        }

        //팝업을 띄울 대상이 아닌 경우
        if (!isCurrent && !GameInfoManager.GetInstance().IsUseMaintenanceJoyplePopUpUi()) {
            callback.onResult(JoypleResult.getSuccessResult());
        } else {
            showMaintenanceDialog(activity, maintenanceInfo, new JoypleResultCallback<Void>() {
                @Override
                public void onResult(JoypleResult<Void> result) {
                    // The inner result is ignored; the caller always gets success once the dialog
                    // is closed.
                    callback.onResult(JoypleResult.getSuccessResult());
                }
            });
        }
    }

    private void showMaintenanceDialog(final Activity activity, final MaintenanceInfo maintenanceInfo, final JoypleResultCallback<Void> callback)
    {
        String content = maintenanceInfo.getContent();

        final StringBuilder stringBuilder = new StringBuilder();
        // Sub-content reads "MM.dd a K:mm ~ MM.dd a K:mm", built from the start and end seconds.
        stringBuilder.append(timeStampToDate(maintenanceInfo.getStartDate()));
        stringBuilder.append(" ~ ");
        stringBuilder.append(timeStampToDate(maintenanceInfo.getEndDate()));

        // Not cancelable, so touching outside does not close it; only the confirm button or the
        // back key end it.
        JoypleDialog.Builder dialogBuilder = new JoypleDialog.Builder(activity)
                .setTitle(maintenanceInfo.getTitle())
                .setCancelable(false)
                .setMainContent("" + content)
                .setSubContent(stringBuilder.toString())
                .setPositiveButton(LanguageDataAdapter.getInstance().getLocalizeString("permission_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        callback.onResult(JoypleResult.getSuccessResult());
                        dialogInterface.dismiss();
                    }
                });

        // The detail button is added only for a non-empty URL; pressing it opens a viewer but
        // leaves the dialog open and the callback untouched.
        if (!maintenanceInfo.getUrl().isEmpty()) {

            dialogBuilder.setNegativeButton(LanguageDataAdapter.getInstance().getLocalizeString("permission_detail"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    openWebViewer(maintenanceInfo.getUrl(), activity);
                }
            }).setNegativeButtonBackGroundToLight();
        }

        DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() // OnKeyListener to intercept the back key
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Back is handled here because the dialog is not cancelable; it reports success
                // and dismisses just like the confirm button, and returning false still lets the
                // event pass on.
                if( keyCode == KeyEvent.KEYCODE_BACK )
                {
                    callback.onResult(JoypleResult.getSuccessResult());
                    dialog.dismiss();
                }
                return false;
            }
        };

        JoypleDialog dialog = dialogBuilder.create();
        dialog.setOnKeyListener(onKeyListener);
        dialog.show();
    }
    private String timeStampToDate(long timestamp)
    {
        // K is the 0–11 hour, so a time in the first hour after noon prints as 0 with the PM
        // marker, and the marker text follows the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MM.dd a K:mm");
        // The timestamp is in seconds: 90 becomes 90000 ms, one and a half minutes past the epoch,
        // shown in the device time zone.
        return sdf.format(new Date(timestamp*1000));
    }

    private void openWebViewer(String url, Activity activity) {
        String urlString = url.contains(PROTOCOL_DELIMITER) ? url : DEFAULT_PROTOCOL +
                PROTOCOL_DELIMITER + url;
        try {
            // Any exception from starting the viewer, such as no app handling the intent, is
            // discarded, so the dialog simply stays open.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
        } catch (Exception ex) {

        }

    }

    public boolean isJoypleMaintenance()
    {
        MaintenanceInfo maintenanceInfo = getMaintenanceInfo();
        if(maintenanceInfo == null)
        {
            return false;
        }
        // True only for a cached notice whose server flag was 1.
        if(!maintenanceInfo.getMaintenanceType().equals(MaintenanceType.JoypleMaintenance))
        {
            return false;
        }
        return true;
    }

    public boolean isGameMaintenance()
    {
        MaintenanceInfo maintenanceInfo = getMaintenanceInfo();
        if(maintenanceInfo == null)
        {
            return false;
        }
        // True only for a cached notice whose server flag was 0.
        if(!maintenanceInfo.getMaintenanceType().equals(MaintenanceType.GameMaintenance))
        {
            return false;
        }
        return true;
    }

    public boolean isMaintenancedMarket(Market currentGameMarket)
    {
        MaintenanceInfo maintenanceInfo = getMaintenanceInfo();

        if(maintenanceInfo == null) { return false; }

        int platformCode = maintenanceInfo.getPlatformCode();

        // Platform code 0 means every market is under maintenance, whatever currentGameMarket is.
        if(platformCode == 0)
        {
            JoypleLogger.d("Being Service Maintenance on All Market");
            return true;
        }

        // If the lookup yields null for this code, it is treated as no maintenance for the current
        // market.
        Market maintenanceMarket = Market.ValueOf(platformCode);

        if(maintenanceMarket == null)
        {

            return false;
        }
        if(maintenanceMarket.equals(currentGameMarket))
        {
            JoypleLogger.d("Being Service Maintenance on " + currentGameMarket.name() + " Market");
            return true;
        }

        return false;
    }
}
