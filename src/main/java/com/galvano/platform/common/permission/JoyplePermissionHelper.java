package com.galvano.platform.common.permission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.galvano.platform.common.ActivityResultHelper;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.permission.JoyplePermissionException.JoyplePermissionExceptionType;
import com.galvano.platform.common.utils.JoypleUtil;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListenerAdapter;

import java.util.HashMap;
import java.util.Map;

import static com.galvano.platform.common.permission.JoyplePermissionException.getExceptionTemplate;

/**
 * A helper with only static members. All flow state (pending requests, the open-view guard,
 * settingRequestCode, the snackbar and detail flags) is shared by every caller.
 */
public class JoyplePermissionHelper {

    private static String TAG = JoypleUtil.GetClassTagName(JoyplePermissionHelper.class);
    /**
     * Both codes only route ActivityResultHelper results. Every detail view uses 25001 and every
     * settings screen uses 25002, so the pending request is found through the extras or
     * settingRequestCode instead.
     */
    private static final int UI_PERMISSION_REQUEST_CODE = 25001;
    private static final int UI_PERMISSION_SETTING_REQUEST_CODE = 25002;

    /**
     * Put into the detail-view bundle only on the automatic path after a system denial.
     */
    public static final String PERMISSION_ENALBE_DONT_SHOW_PERMISSION = "is_dont_show_permission";

    private static final String PERMISSION_ACTIVITY = "com.galvano.platform.common.permission.ui.PermissionActivity";
    private static final String PERMISSION_PREFIX = "android.permission.";
    private static final String PERMISSION_REQUEST_KEY = "permission_request_key";
    private static final String PERMISSION_ENABLE_CHOICE_KEY = "permission_enable_choice";
    private static final String PERMISSIONS_NAME_KEY = "permissions_name_key";

    /**
     * Keyed by RequestPermission's request code. Entries stay until a final result removes them.
     */
    @SuppressLint("UseSparseArrays")
    private static Map<Integer, RequestPermission> requestPermissionList = new HashMap<Integer, RequestPermission>();
    private static final Object LOCK = new Object();
    /**
     * True while a PermissionActivity started from here is open. It is cleared in that activity's
     * result listener.
     */
    private static boolean permissionFlag = false;

    private static boolean autoOpenPermissionView = true; // 기본값은 무조건 플러그인이 알아서 디테일 뷰를 열어줌.
    private static boolean snackBarDetailClick = false;
    private static boolean preShowDetailView = false;
    private static boolean _enableChoice = false;
    /**
     * -1 until the first settings round-trip. After that it holds the code of the entry waiting on
     * the settings screen.
     */
    private static int settingRequestCode = -1;

    /**
     * 퍼미션 디테일뷰를 플러그인에서 자동으로 열어줄지 설정하는것. true면 권한 거부 시나 스낵바 상세 버튼 클릭 시 플러그인이 자동으로 디테일 뷰를 열고, false면 결과를 콜백으로만 넘겨줌. 기본값은 true로 해놓음.
     * @param autoOpenPermissionView
     */
    public static void SetAutoOpenPermissionView(boolean autoOpenPermissionView) {
        JoyplePermissionHelper.autoOpenPermissionView = autoOpenPermissionView;
    }

    /**
     * 조이플 퍼미션뷰를 자동으로 호출할건지 아닌지.
     * @return true면 플러그인이 디테일 뷰를 자동으로 호출, false면 결과를 콜백으로만 넘겨줌
     */
    public static boolean IsAutoOpenPermissionView() {
        return autoOpenPermissionView;
    }

    /**
     * 해당 권한이 허가된 상태인지 반환.
     */
    public static boolean IsPermissionGranted(Context context, String permissionName) {
        // The prefix is stripped and added again, so "READ_CONTACTS" and
        // "android.permission.READ_CONTACTS" both become "android.permission.READ_CONTACTS". A
        // name with no dot keeps its full text, because lastIndexOf gives -1 and -1 + 1 = 0.
        return ContextCompat.checkSelfPermission(context, PERMISSION_PREFIX + GetPermissionName(permissionName)) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 한개라도 허가가 아닌 권한이 존재 하면 false를 리턴 함.
     * @param context 실제 활동 중인 액티비티 인스턴스
     * @param permissionName 권한 이름 CONSTANT(READ_CONTACTS 같은이름)
     * @return 권한허가 여부. 없으면 false
     */
    public static boolean IsPermissionGranted(Context context, String[] permissionName) {
        // An empty array returns true. The loop stops at the first permission that is not granted.
        boolean result = true;
        for (String name: permissionName) {
            if(ContextCompat.checkSelfPermission(context, PERMISSION_PREFIX + GetPermissionName(name)) != PackageManager.PERMISSION_GRANTED) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * 앱이 요청하는 권한 목록에 해당 권한이 있는지 확인.
     * @param context 실제 활동 중인 액티비티 인스턴스
     * @param permissionName 비교할 권한 이름
     * @return 권한 존재 여부. 없으면 false
     */
    private static boolean IsExistPermission(Context context, String permissionName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissionArray = info.requestedPermissions;
            for(String permission : permissionArray) {
                // compareTo == 0 is an exact, case-sensitive match on the full name, such as
                // "android.permission.CAMERA", not the short form.
                if(permission.compareTo(permissionName) == 0) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, this returns false, as if the permission were not
            // declared.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 3.권한을 허가 받기 위해서 사용자에게 설명해야 하는지 여부를 반환.(true는 앱이 처음 설치된 후 해당 권한을 요청한적이 있고, 프롬프트에서 허가받지 못한 경우 Android 시스템이 이 메서드를 호출해서 true 반환함. )
     * @param activity 활동 중인 액티비티
     * @param permission 권한 이름
     * @return 설명해야 하는 여부
     */
    public static boolean ShouldShowRequestPermissionRationale(Activity activity, String permission) {
        // Short and full names both work, because the name is normalised to the
        // "android.permission." form first.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSION_PREFIX + GetPermissionName(permission));
    }

    /**
	 * Permission Request Method
	 * @param activity 실제 활동 중인 액티비티 인스턴스
	 * @param permission 권한 이름 Constant(READ_CONTACTS 같은이름)
	 * @param callback IPermissionCallback 인터페이스의 구현체 인스턴스 . 허가 결과가 전달됨.
	 */
	public static void RequestPermission(Activity activity, String permission, IPermissionCallback callback){
        RequestPermission(activity, new String[]{permission}, false, callback);
    }

    public static void RequestPermission(Activity activity, String permission, boolean enableChoice, IPermissionCallback callback) {
        RequestPermission(activity, new String[]{permission}, enableChoice, callback);
    }

	/**
	 * Permission Request Method
	 * @param activity 실제 활동 중인 액티비티 인스턴스
	 * @param permissions 권한 이름 Constant 배열 (READ_CONTACTS 같은이름)
	 * @param callback : IPermissionCallback 인터페이스의 구현체 인스턴스 . 허가 결과가 전달됨.
	 */
	public static void RequestPermission(Activity activity, String[] permissions, IPermissionCallback callback){
        RequestPermission(activity, permissions, false, callback);
    }

    public static void RequestPermission(Activity activity, String[] permissions, boolean enableChoice, IPermissionCallback callback) {
        // A null callback is only logged. The request still goes ahead, and its results are simply
        // not delivered.
        if(callback == null) {
            JoypleLogger.d(TAG + "permission callback is null");
        }

        // Returns without any callback, because there is nothing to report against.
        if (permissions == null) {
            JoypleLogger.d(TAG + "String permissions is null");
            return;
        }

        // 스트링 권한을 ENUM타입으로 변환함.
        RuntimePermissions[] runtimePermissions = new RuntimePermissions[permissions.length];
        for (int index = 0; index < runtimePermissions.length; index++) {
            runtimePermissions[index] = RuntimePermissions.getRuntimePermissions(permissions[index]);
        }

        RequestPermission requestPermission = new RequestPermission(activity, runtimePermissions, callback);

        // 현재 액티비티가 null일 경우
        if (activity == null) {
            JoyplePermissionExceptionType exceptionType = JoyplePermissionExceptionType.ACTIVITY_NULL;
            if (callback != null) {
                callback.callback(PermissionStatus.NOT_OPEND, runtimePermissions, getExceptionTemplate(exceptionType));
            }
            return;
        }

        // 권한 목록에 없는 잘못 요청 한 경우
        if (!requestPermission.isExist()) {
            JoyplePermissionExceptionType exceptionType = JoyplePermissionExceptionType.PERMISSION_NOT_EXIST;
            if (callback != null) {
                callback.callback(PermissionStatus.PERMISSION_NOT_EXIST, runtimePermissions, getExceptionTemplate(exceptionType));
            }
            return;
        }

        // 이미 권한허가가 모두 나 있는 경우
        if (requestPermission.isAllowed()) {
            // Already granted means an immediate USER_ALLOWED with no system dialog, and nothing
            // is added to requestPermissionList.
            if (callback != null) {callback.callback(PermissionStatus.USER_ALLOWED, runtimePermissions, null);}
            return;
        }

        JoypleLogger.d(TAG + "RequestPermission : " + requestPermission.toString());

        // A single static field, so overlapping requests share it and the last call wins.
        // OnRequestPermissionsResult reads it when it auto-opens the detail view. The entry is
        // stored under its request code before the system dialog is shown, so the result can be
        // matched.
        _enableChoice = enableChoice;

        // 리스트에 넣고 관리 함. 콜백으로 넘어올 때 요청 코드로 해당 요청을 찾음.
        requestPermissionList.put(requestPermission.getRequestCode(), requestPermission);
        /* Android Support Library v4 */
        ActivityCompat.requestPermissions(activity, requestPermission.getNeedPermissionsWithStr(), requestPermission.getRequestCode());
    }

    /**
     * 가이드 스낵바 퍼미션창에서 선택한 퍼미션만 나오도록 오버로딩.
     * @param activity 실제 활동 중인 액티비티 인스턴스
     * @param permission 권한 이름 Constant(READ_CONTACTS 같은이름)
     * @param callback 플러그인에서 스낵바에 대한 결과를 콜백으로 넘겨줌.
     */
    public static void ShowPermissionSnack(Activity activity, String permission, IPermissionCallback callback) {
        // -1 milliseconds means the LENGTH_SHORT interval decides how long the snackbar stays.
        ShowPermissionSnack(activity, permission, false, Snackbar.SnackbarDuration.LENGTH_SHORT, -1, callback);
    }

    /**
     * 가이드 스낵바 퍼미션창에서 선택한 퍼미션만 나오도록 오버로딩.
     * @param activity 실제 활동 중인 액티비티 인스턴스
     * @param permission 권한 이름 Constant(READ_CONTACTS 같은이름)
     * @param enableChoice 권한허가 거절시 다시 묻지 않기에 대한 처리.
     * @param callback IPermissionCallback 인터페이스의 구현체 인스턴스 . 허가 결과가 전달됨(스낵바에 대한).
     */
    public static void ShowPermissionSnack(Activity activity, String permission, boolean enableChoice, IPermissionCallback callback) {
        ShowPermissionSnack(activity, permission, enableChoice, Snackbar.SnackbarDuration.LENGTH_SHORT, -1, callback);
    }

    /**
     * 가이드 스낵바 퍼미션창에서 선택한 퍼미션만 나오도록 오버로딩.
     * @param activity 실제 활동 중인 액티비티 인스턴스
     * @param permission 권한 이름 Constant(READ_CONTACTS 같은이름)
     * @param millSecond 표시할 시간 - 밀리초 단위.
     * @param callback IPermissionCallback 인터페이스의 구현체 인스턴스 . 허가 결과가 전달됨(스낵바에 대한).
     */
    public static void ShowPermissionSnack(Activity activity, String permission, long millSecond, IPermissionCallback callback) {
        // LENGTH_INDEFINITE is passed only as the interval. The explicit millSecond value replaces
        // it when the duration is set.
        ShowPermissionSnack(activity, permission, false, Snackbar.SnackbarDuration.LENGTH_INDEFINITE, millSecond, callback);
    }

    /**
     * 가이드 스낵바 퍼미션창에서 선택한 퍼미션만 나오도록 오버로딩.
     * @param activity 실제 활동 중인 액티비티 인스턴스
     * @param permission 권한 이름 Constant(READ_CONTACTS 같은이름)
     * @param enableChoice 권한허가 거절시 다시 묻지 않기에 대한 처리.
     * @param millSecond 표시할 시간 - 밀리초 단위.
     * @param callback IPermissionCallback 인터페이스의 구현체 인스턴스 . 허가 결과가 전달됨(스낵바에 대한).
     */
    public static void ShowPermissionSnack(Activity activity, String permission, boolean enableChoice, long millSecond, IPermissionCallback callback) {
        ShowPermissionSnack(activity, permission, enableChoice, Snackbar.SnackbarDuration.LENGTH_INDEFINITE, millSecond, callback);
    }

    /**
     * 가이드 스낵바 퍼미션창에서 선택한 퍼미션만 나오도록 오버로딩.
     * @param activity 실제 활동 중인 액티비티 인스턴스
     * @param permission 권한 이름 Constant(READ_CONTACTS 같은이름)
     * @param interval 스낵바 표시 길이 타입.
     * @param callback IPermissionCallback 인터페이스의 구현체 인스턴스 . 허가 결과가 전달됨(스낵바에 대한).
     */
    public static void ShowPermissionSnack(Activity activity, String permission, Snackbar.SnackbarDuration interval, IPermissionCallback callback) {
        ShowPermissionSnack(activity, permission, false, interval, -1, callback);
    }

    /**
     * 퍼미션 리스트에서 해당 퍼미션으로 Request시 가이드 스낵바 뷰를 호출 함.
     * @param activity 실제 활동 중인 액티비티 인스턴스
     * @param enableChoice 권한허가 거절시 다시 묻지 않기에 대한 처리.
     * @param interval 스낵바 표시 길이 타입.
     * @param millseconds 스낵바 표시 시간( 단위 ms ) - -1이면 interval에 맞는 시간으로 설정 됨.
     * @param permissionCallback 스낵바에 대한 결과를 콜백으로 넘김.
     */
    private static void ShowPermissionSnack(final Activity activity, final String permission, final boolean enableChoice, final Snackbar.SnackbarDuration interval, final long millseconds, final IPermissionCallback permissionCallback) {
        // 스트링 권한을 ENUM타입으로 변환함.
        String permissionName = GetPermissionName(permission);
        final RuntimePermissions runtimePermission = RuntimePermissions.getRuntimePermissions(permissionName);
        // Status is reset to NONE first. Only the not-declared branch below sets a different
        // status.
        runtimePermission.setPermissionStatus(PermissionStatus.NONE);

        // 현재 액티비티가 null일 경우
        if (activity == null) {
            JoyplePermissionExceptionType exceptionType = JoyplePermissionExceptionType.ACTIVITY_NULL;
            JoypleLogger.d(TAG + exceptionType.getErrorMessage());
            if (permissionCallback != null) {
                permissionCallback.callback(PermissionStatus.NOT_OPEND, new RuntimePermissions[]{runtimePermission}, getExceptionTemplate(exceptionType));
            }
            return;
        }

        // 권한 목록에 없는 잘못 요청 한 경우
        if (!IsExistPermission(activity, runtimePermission.getPermissionName())) {
            JoyplePermissionExceptionType exceptionType = JoyplePermissionExceptionType.PERMISSION_NOT_EXIST;
            JoypleLogger.d(TAG + permissionName + " " + exceptionType.getErrorMessage());
            runtimePermission.setPermissionStatus(PermissionStatus.PERMISSION_NOT_EXIST);
            if (permissionCallback != null) {
                permissionCallback.callback(PermissionStatus.PERMISSION_NOT_EXIST, new RuntimePermissions[]{runtimePermission}, getExceptionTemplate(exceptionType));
            }
            return;
        }

        // No snackbar is shown without a description, or when the permission is already granted.
        // Both cases report SNACKBAR_NOT_OPEN. Storage permissions get the write-store text, and
        // every other permission gets the account text.
        final String message;
        if (!PermissionUtils.existDescription(runtimePermission.getPermission())) {
            JoyplePermissionExceptionType exceptionType = JoyplePermissionExceptionType.NOT_DESC;
            JoypleLogger.d(TAG + permissionName + " " + exceptionType.getErrorMessage());
            if (permissionCallback != null) {
                permissionCallback.callback(PermissionStatus.SNACKBAR_NOT_OPEN, new RuntimePermissions[]{runtimePermission}, getExceptionTemplate(exceptionType));
            }
            return;
        } else if (IsPermissionGranted(activity, permissionName)) {
            JoyplePermissionExceptionType exceptionType = JoyplePermissionExceptionType.SNACKBAR_ALREADY_PERMISSION;
            JoyplePermissionException exception = new JoyplePermissionException(exceptionType);
            JoypleLogger.d(TAG + permissionName + " " + exception.getErrorMessage());
            if (permissionCallback != null) {
                permissionCallback.callback(PermissionStatus.SNACKBAR_NOT_OPEN, new RuntimePermissions[]{runtimePermission}, exception);
            }
            return;
        } else {
            // 스냅바 보여줌. 안드로이드에 가이드 스낵바 보여 줄 때 권한별로 문구 다르게 노출
            message =
                    runtimePermission.getPermission() == RuntimePermissions.Permission.WRITE_EXTERNAL_STORAGE
                            || runtimePermission.getPermission() == RuntimePermissions.Permission.READ_EXTERNAL_STORAGE
                            ? LanguageDataAdapter.getInstance().getLocalizeString("permission_writestore_simple_desc")
                            : LanguageDataAdapter.getInstance().getLocalizeString("permission_account_simple_desc");
        }

        final Snackbar snackbar = Snackbar.with(activity)
                .text(message)
                .type(SnackbarType.MULTI_LINE)
                .actionLabel(LanguageDataAdapter.getInstance().getLocalizeString("permission_detail"))
                .actionColor(Color.RED)
                .eventListener(new EventListenerAdapter() {
                    @Override
                    public void onShow(Snackbar bar) {
                    }

                    @Override
                    public void onShown(Snackbar bar) {
                    }

                    @Override
                    public void onDismiss(Snackbar bar) {
                        // snackbar 2.11.0 detaches its view before it would call onDismissed, which
                        // clears its showing flag, so onDismissed never comes: report from here.
                        onDismissed(bar);
                    }

                    @Override
                    public void onDismissed(Snackbar bar) {
                        // The flag is static and consumed here. A detail click makes the following
                        // dismiss silent, once.
                        if (snackBarDetailClick) {
                            snackBarDetailClick = false;
                            return;
                        }
                        if (permissionCallback != null) {
                            permissionCallback.callback(PermissionStatus.SNACKBAR_DISMISSED, new RuntimePermissions[]{runtimePermission}, null);
                        }
                    }
                })
                .actionListener(new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar bar) {
                        JoypleLogger.v(TAG, "snackbar autoOpenPermissionView " + autoOpenPermissionView);
                        // Set before the autoOpenPermissionView check, so even the callback-only
                        // path stops onDismissed from also reporting SNACKBAR_DISMISSED.
                        snackBarDetailClick = true;
                        final RuntimePermissions[] runtimePermissions = new RuntimePermissions[]{runtimePermission};
                        // 플러그인이 자동으로 디테일 뷰를 호출하지 않는 경우는 콜백으로만 넘김
                        if (!autoOpenPermissionView) {
                            if (permissionCallback != null) {
                                permissionCallback.callback(PermissionStatus.SNACKBAR_DETAIL, runtimePermissions, null);
                            }
                            return;
                        }

                        // 스냅바 디테일 버튼 클린 시 디테일 인텐트로 서 관련 로직 처리
                        RequestPermission requestPermission = new RequestPermission(activity, runtimePermissions, permissionCallback);
                        requestPermissionList.put(requestPermission.getRequestCode(), requestPermission);

                        Bundle bundle = new Bundle();
                        bundle.putInt(PERMISSION_REQUEST_KEY, requestPermission.getRequestCode());
                        bundle.putBoolean(PERMISSION_ENABLE_CHOICE_KEY, enableChoice);
                        bundle.putStringArray(PERMISSIONS_NAME_KEY, requestPermission.getRequestPermissionWithStr());

                        // Same guard as the private ShowDetailPermissionView. If a detail view is
                        // already open, this click does nothing more, even though the request was
                        // already put in the list above.
                        synchronized (LOCK) {
                            if (permissionFlag)
                                return;
                            permissionFlag = true;
                        }

                        try {
                            Intent intent = new Intent(activity, Class.forName(PERMISSION_ACTIVITY));
                            intent.putExtras(bundle);

                            ActivityResultHelper.startActivityForResult(activity, UI_PERMISSION_REQUEST_CODE, intent,
                                    new ActivityResultHelper.ActivityResultListener() {
                                        @Override
                                        public void onActivityResult(int resultCode, Intent intent) {
                                            // Released first so that every early return below
                                            // still allows the next detail view.
                                            permissionFlag = false;
                                            if (intent == null)
                                                return;
                                            if (intent.getExtras() == null)
                                                return;
                                            // A missing PERMISSION_REQUEST_KEY gives -1, which
                                            // matches no entry, so no DETAIL_VIEW_CLOSE is sent.
                                            int requestCode = intent.getExtras().getInt(PERMISSION_REQUEST_KEY, -1);

                                            if (requestPermissionList.containsKey(requestCode)) {
                                                RequestPermission permission = requestPermissionList.get(requestCode);
                                                if (permission == null)
                                                    return;
                                                requestPermissionList.remove(requestCode);

                                                if (permissionCallback != null) {
                                                    permissionCallback.callback(PermissionStatus.DETAIL_VIEW_CLOSE, permission.getRequestPermissions(), null);
                                                }
                                            }
                                        }
                                    });
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });

        // millseconds가 -1일 경우 interval에 맞는 시간으로 설정 됨.
        if (millseconds == -1) {
            // -1 is the sentinel for using the interval's own length. Any other value is an
            // explicit duration in milliseconds.
            snackbar.duration(interval);
        } else {
            snackbar.duration(millseconds);
        }

        // Shown on the UI thread so callers may invoke this from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SnackbarManager.show(snackbar);
            }
        });

    }


    /**
     * 디테일 뷰를 보여줌.(디테일뷰에서 information 설명이 있어야 디테일뷰가 보여짐.)
     * @param activity 실제 활동 중인 액티비티 인스턴스
     * @param permission 권한 이름 Constant(READ_CONTACTS 같은이름)
     * @param enableChoice 권한허가 거절시 다시 묻지 않기에 대한 처리.
     * @param callback : IPermissionCallback 인터페이스의 구현체 인스턴스 . 허가 결과가 전달됨(디테일뷰에 대한).
     */
    public static void ShowDetailPermissionView(Activity activity, String permission, boolean enableChoice, IPermissionCallback callback) {
        ShowDetailPermissionView(activity, new String[]{permission}, enableChoice, callback);
    }

    /**
     * 디테일 뷰를 보여줌.(디테일뷰에서 information 설명이 있어야 디테일뷰가 보여짐.)
     * @param activity 실제 활동 중인 액티비티 인스턴스
     * @param permission 권한 이름 Constant(READ_CONTACTS 같은이름)
     * @param enableChoice 권한허가 거절시 다시 묻지 않기에 대한 처리.
     * @param callback : IPermissionCallback 인터페이스의 구현체 인스턴스 . 허가 결과가 전달됨(디테일뷰 대한).
     */
    public static void ShowDetailPermissionView(Activity activity, String[] permission, boolean enableChoice, IPermissionCallback callback) {
        RuntimePermissions[] runtimePermissions = new RuntimePermissions[permission.length];
        for (int index = 0; index < runtimePermissions.length; index++) {
            runtimePermissions[index] = RuntimePermissions.getRuntimePermissions(permission[index]);
        }

        RequestPermission requestPermission = new RequestPermission(activity, runtimePermissions, callback);

        // 권한 목록에 없는 잘못 요청 한 경우
        if (!requestPermission.isExist()) {
            JoyplePermissionExceptionType exceptionType = JoyplePermissionExceptionType.PERMISSION_NOT_EXIST;
            if (callback != null)
                callback.callback(PermissionStatus.PERMISSION_NOT_EXIST, runtimePermissions, getExceptionTemplate(exceptionType));
            return;
        }

        // 디테일 여부가 적용 되었는지 확인.(즉 타이틀 Description 정보를 작성 할 적용 되어 있었는지)
        if (!requestPermission.getExistDesc()) {
            JoyplePermissionExceptionType exceptionType = JoyplePermissionExceptionType.NOT_DESC;
            JoypleLogger.d(TAG + "DetailView not open" + exceptionType.getErrorMessage());
            if (callback != null)
                callback.callback(PermissionStatus.DETAIL_NOT_OPEN, runtimePermissions, getExceptionTemplate(exceptionType));
            return;
        }
        // Registered only after both checks pass, so rejected calls leave no entry behind.
        requestPermissionList.put(requestPermission.getRequestCode(), requestPermission);

        Bundle bundle = new Bundle();
        bundle.putInt(PERMISSION_REQUEST_KEY, requestPermission.getRequestCode());
        bundle.putBoolean(PERMISSION_ENABLE_CHOICE_KEY, enableChoice);
        bundle.putStringArray(PERMISSIONS_NAME_KEY, requestPermission.getRequestPermissionWithStr());

        // Marks that the detail view came before any system dialog. If the next system result is a
        // don't-ask denial, the flow goes straight to app settings.
        preShowDetailView = true;
        // false means closing this view reports DETAIL_VIEW_CLOSE, not a grant result.
        ShowDetailPermissionView(activity, false, bundle);
    }

    /**
     * 자바 Intent를 이용해서 설정값 창을 열어주는 메소드.
     * @param activity 실제 활동 중인 액티비티 인스턴스
     * @param permissionName 권한 이름 Constant(READ_CONTACTS 같은이름)
     * @param permissionCallback 퍼미션 상태에 대한 값을 콜백으로 넘겨줌.
     */
    public static void ShowApplicationDetailSetting(Activity activity, final String permissionName, final IPermissionCallback permissionCallback) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" URI opens this app's own details page in system settings.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        ActivityResultHelper.startActivityForResult(activity, UI_PERMISSION_SETTING_REQUEST_CODE, intent, new ActivityResultHelper.ActivityResultListener() {
            
            @Override
            public void onActivityResult(int resultCode, Intent intent) {
                // resultCode from the settings screen is ignored. The permission is re-checked to
                // decide between USER_ALLOWED and USER_DENIED.
                if (permissionCallback == null)
                    return;
                RuntimePermissions[] runtimePermissions = new RuntimePermissions[]{RuntimePermissions.getRuntimePermissions(permissionName)};
                RequestPermission requestPermission = new RequestPermission(activity, runtimePermissions, permissionCallback);
                if (IsPermissionGranted(activity, permissionName)) {
                    permissionCallback.callback(PermissionStatus.USER_ALLOWED, requestPermission.getRequestPermissions(), null);
                } else {
                    JoyplePermissionExceptionType exceptionType = JoyplePermissionExceptionType.USER_DENIED;
                    permissionCallback.callback(PermissionStatus.USER_DENIED, requestPermission.getRequestPermissions(), getExceptionTemplate(exceptionType));
                }
            }
        });
    }

    /**
     * OnRequestPermissionsResult Method
     * @param activity : 실제 활동 중인 액티비티 인스턴스
     * @param requestCode : RequestCode는 Request 요청 시 제공 된 코드
     * @param permissions 권한 이름 Constant(READ_CONTACTS 같은이름) 배열
     * @param grantResults 허가 결과에 따라 적용이 될 정수 배열
     */
    public static void OnRequestPermissionsResult(final Activity activity, int requestCode, String permissions[], int[] grantResults) {
        // Unknown request codes are ignored, so results for requests made elsewhere in the app
        // pass through untouched.
        if (requestPermissionList.containsKey(requestCode)) {
            final RequestPermission requestPermission = requestPermissionList.get(requestCode);

            // 결과를 객체에 저장.
            requestPermission.setRequestResult(permissions, grantResults);

            // 모든 권한이 허가 일 경우
            if (requestPermission.getGrantResult() == PackageManager.PERMISSION_GRANTED) {
                // IPermissionCallback 결과값을 플러그인 유저에게 리턴
                if (requestPermission.getCallback() != null) {
                    requestPermission.getCallback().callback(PermissionStatus.USER_ALLOWED, requestPermission.getRequestPermissions(), null);
                }
                // The entry is removed only once a final result has been delivered. Denials that
                // continue to the detail view keep it.
                requestPermissionList.remove(requestCode);
            } else {
                // Sends the user straight to app settings only when the detail view came first
                // (preShowDetailView) and PermissionUtils reports the don't-ask names. The flag is
                // reset at once so that it applies to one result only.
                if (preShowDetailView && PermissionUtils.isPermissionCheck(activity, requestPermission.getDontShowPermissionNames())) {
                    // 디테일 뷰를 먼저 띄운 뒤 다시 묻지 않기로 거부된 경우 설정 화면으로 보냄.
                    preShowDetailView = false;

                    // The settings listener runs after this method returns, so the request code is
                    // parked in a static field. The entry stays in requestPermissionList until
                    // that listener removes it.
                    JoyplePermissionHelper.settingRequestCode = requestCode;
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                    ActivityResultHelper.startActivityForResult(activity, UI_PERMISSION_SETTING_REQUEST_CODE, intent, new ActivityResultHelper.ActivityResultListener() {
                        @Override
                        public void onActivityResult(int resultCode, Intent intent) {
                            RequestPermission requestPermission = requestPermissionList.get(settingRequestCode);
                            if (requestPermission == null)
                                return;
                            requestPermissionList.remove(settingRequestCode);
                            if (requestPermission.getCallback() != null) {
                                // Allowed only when every requested permission is granted now.
                                if (IsPermissionGranted(activity, requestPermission.getRequestPermissionWithStr())) {
                                    requestPermission.getCallback().callback(PermissionStatus.USER_ALLOWED, requestPermission.getRequestPermissions(), null);
                                } else {
                                    JoyplePermissionExceptionType exceptionType = JoyplePermissionExceptionType.USER_DENIED;
                                    requestPermission.getCallback().callback(PermissionStatus.USER_DENIED, requestPermission.getRequestPermissions(), getExceptionTemplate(exceptionType));
                                }
                            }
                        }
                    });
                } else {
                    preShowDetailView = false;
                    // 자동으로 퍼미션뷰 열라고 한 경우.
                    if (autoOpenPermissionView && requestPermission.getExistDesc()) {
                        Bundle bundle = new Bundle();
                        bundle.putInt(PERMISSION_REQUEST_KEY, requestPermission.getRequestCode());
                        // Uses the static value from the most recent RequestPermission call, not
                        // one stored with this request.
                        bundle.putBoolean(PERMISSION_ENABLE_CHOICE_KEY, _enableChoice);
                        // Only the permissions still needed are passed, not the full requested
                        // set.
                        bundle.putStringArray(PERMISSIONS_NAME_KEY, requestPermission.getNeedPermissionsWithStr());
                        bundle.putBoolean(PERMISSION_ENALBE_DONT_SHOW_PERMISSION, requestPermission.isDontShowPermission());
                        PermissionUtils.saveLocalPermissionCheck(activity, requestPermission.getDontShowPermissionNames());
                        ShowDetailPermissionView(activity, true, bundle);
                    } else {
                        requestPermissionList.remove(requestCode);
                        // IPermissionCallback 결과값을 플러그인 유저에게 리턴.
                        if (requestPermission.getCallback() != null) {
                            JoyplePermissionExceptionType exceptionType = JoyplePermissionExceptionType.USER_DENIED;
                            // The status tells the caller whether the denial included "don't ask
                            // again", while the exception type is USER_DENIED either way.
                            if(requestPermission.isDontShowPermission()) {
                                requestPermission.getCallback().callback(PermissionStatus.USER_DENIED_DONT_ASK, requestPermission.getRequestPermissions(), getExceptionTemplate(exceptionType));
                            }else {
                                requestPermission.getCallback().callback(PermissionStatus.USER_DENIED, requestPermission.getRequestPermissions(), getExceptionTemplate(exceptionType));

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 퍼미션 디테일 뷰를 보여줌.
     * @param activity 실제 활동 중인 액티비티 인스턴스
     * @param isRequestPermission OnRequestPermissionsResult에서 넘어온 요청인지.
     * @param bundle 넘어온 요청정보에 대한 RequestCode, PermissionName, 선택 옵션에 대한 정보를 담고 있는 묶음
     */
    private static void ShowDetailPermissionView(Activity activity, final boolean isRequestPermission, Bundle... bundle) {
        // The LOCK covers only the test-and-set of permissionFlag, so at most one
        // PermissionActivity is open at a time. A second call while one is open returns silently,
        // with no callback and without removing the entry it may have registered.
        synchronized (LOCK) {
            if (permissionFlag)
                return;
            permissionFlag = true;
        }
        try {
            Intent intent = new Intent(activity, Class.forName(PERMISSION_ACTIVITY));

            // 첫 번째 bundle만 사용함.
            if (bundle != null && bundle.length != 0) {
                intent.putExtras(bundle[0]);
            }

            ActivityResultHelper.startActivityForResult(activity, UI_PERMISSION_REQUEST_CODE, intent, new ActivityResultHelper.ActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent intent) {
                    // Cleared before the null checks so that a result without extras still
                    // releases the guard for the next detail view.
                    permissionFlag = false;
                    if (intent == null)
                        return;
                    if (intent.getExtras() == null)
                        return;
                    // The pending request is found by the code carried back in the result extras,
                    // not by UI_PERMISSION_REQUEST_CODE. A missing key gives -1, which matches no
                    // entry, so nothing is reported.
                    int requestCode = intent.getExtras().getInt(PERMISSION_REQUEST_KEY, -1);
                    if (requestPermissionList.containsKey(requestCode)) {
                        RequestPermission permission = requestPermissionList.get(requestCode);
                        if (permission == null)
                            return;
                        if (permission.getCallback() != null) {
                            // True only when the view was opened from OnRequestPermissionsResult
                            // after a system denial. False means it was opened directly, and
                            // closing it reports DETAIL_VIEW_CLOSE rather than a grant result.
                            if(isRequestPermission) {
                                if(permission.isDontShowPermission()) {
                                    // settingRequestCode is static and is read back only when the
                                    // settings screen returns. A newer flow that overwrites it in
                                    // between changes which entry is resolved there.
                                    settingRequestCode = requestCode;
                                    preShowDetailView = false;

                                    // 만약 거절(취소) 상태에서 나갔다면 대응한다.
                                    if (resultCode == 1) {
                                        requestPermissionList.remove(requestCode);
                                        JoyplePermissionExceptionType exceptionType = JoyplePermissionExceptionType.USER_DENIED;
                                        permission.getCallback().callback(PermissionStatus.USER_DENIED_DONT_ASK, permission.getRequestPermissions(), getExceptionTemplate(exceptionType));
                                        return;
                                    }

                                    // The don't-ask names are saved before leaving for settings,
                                    // so PermissionUtils can see them on a later denial.
                                    PermissionUtils.saveLocalPermissionCheck(activity, permission.getDontShowPermissionNames());
                                    Intent settingsIntent = new Intent();
                                    settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    settingsIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                                    ActivityResultHelper.startActivityForResult(activity, UI_PERMISSION_SETTING_REQUEST_CODE, settingsIntent, new ActivityResultHelper.ActivityResultListener() {
                                        @Override
                                        public void onActivityResult(int resultCode, Intent intent) {
                                            RequestPermission requestPermission = requestPermissionList.get(settingRequestCode);
                                            if (requestPermission == null)
                                                return;

                                            requestPermissionList.remove(settingRequestCode);
                                            if (requestPermission.getCallback() != null) {
                                                if (IsPermissionGranted(activity, requestPermission.getRequestPermissionWithStr())) {
                                                    requestPermission.getCallback().callback(PermissionStatus.USER_ALLOWED, requestPermission.getRequestPermissions(), null);
                                                } else {
                                                    JoyplePermissionExceptionType exceptionType = JoyplePermissionExceptionType.USER_DENIED;
                                                    // Here a denial after settings is reported as
                                                    // USER_DENIED_DONT_ASK, while the settings path in
                                                    // OnRequestPermissionsResult reports plain
                                                    // USER_DENIED.
                                                    requestPermission.getCallback().callback(PermissionStatus.USER_DENIED_DONT_ASK, requestPermission.getRequestPermissions(), getExceptionTemplate(exceptionType));
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    requestPermissionList.remove(requestCode);
                                    JoyplePermissionExceptionType exceptionType = JoyplePermissionExceptionType.USER_DENIED;
                                    permission.getCallback().callback(PermissionStatus.USER_DENIED, permission.getRequestPermissions(), getExceptionTemplate(exceptionType));
                                }
                            } else {
                                // Directly opened views end here, and the entry is removed whether
                                // or not the user granted anything.
                                requestPermissionList.remove(requestCode);
                                permission.getCallback().callback(PermissionStatus.DETAIL_VIEW_CLOSE, permission.getRequestPermissions(), null);
                            }
                        }
                    }
                }

            });
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * 퍼미션 네임에서 접두어를 제외한 접미어를 반환 함.
     * @param permission 접두어가 포함될 수 있는 권한 이름 Constant(READ_CONTACTS 같은이름)
     * @return 접두어가 제외된 접미어 권한 이름
     */
    private static String GetPermissionName(String permission){ return permission.substring(permission.lastIndexOf(".") + 1, permission.length()); }
}
