/*
 * Classifies a set of Android runtime permissions for one request, then records the system's
 * answer. The constructor checks each entry against the activity, the manifest's requested
 * permissions and the current grant state. It sets each entry's status and sorts it into a
 * declared map and a still-needed map. setRequestResult is then given the names and grant results
 * from the system and updates the same entries in place. Callers read the outcome through the
 * string arrays, getRequestCode, isAllowed, isExist, getGrantResult and the list of names whose
 * rationale is not shown.
 */
package com.galvano.platform.common.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestPermission {

    private static String TAG = JoypleUtil.GetClassTagName(RequestPermission.class);


    // declared permissions, and those still to be requested
    private Map<String, RuntimePermissions> _usedPermissions = new HashMap<>();
    /**
     * Both maps are keyed by permission name, so a name repeated in the request array is stored
     * once with its first entry. _needPermissions holds the declared entries that were not granted
     * when the object was built.
     */
    private Map<String, RuntimePermissions> _needPermissions = new HashMap<>();

    // don't show check permission
    private List<String> _dontShowCheckPermissions = new ArrayList<>();
    /**
     * _allExist turns false when any entry is skipped for a null activity or a missing manifest
     * declaration; _someAllowed turns true when any declared entry was already granted.
     */
    private boolean _allExist = true;
    private boolean _someAllowed = false;
    /**
     * Starts at 0, the value of PackageManager.PERMISSION_GRANTED. It becomes PERMISSION_DENIED on
     * the first denial in setRequestResult and is never set back.
     */
    private int _grantResult = 0;
    private boolean _existDesc = false;

    private Activity _activity;
    private RuntimePermissions[] _requestPermissions;
    private IPermissionCallback _permissionCallback;

    /**
     * The request array must not be null, because the loop reads it directly. Its entries are kept
     * and have their statuses set in place.
     */
    public RequestPermission(Activity activity, RuntimePermissions[] request, IPermissionCallback cb) {
        _activity = activity;
        _requestPermissions = request;
        _permissionCallback = cb;

        for(RuntimePermissions permission : request) {
            // description exist
            if(PermissionUtils.existDescription(permission.getPermission())) {
                // The description check runs before the activity and manifest checks, so
                // _existDesc covers every entry, even those skipped below.
                _existDesc = true;
            } else {
                JoypleLogger.d(TAG + permission.getPermissionName() + " Not description");
            }

            // no activity to check against
            if(activity == null) {
                // Without an activity nothing can be checked, so each entry gets NOT_OPEND and
                // none reaches either map.
                JoypleLogger.d(TAG + permission.getPermissionName() + "activity is null");
                permission.setPermissionStatus(PermissionStatus.NOT_OPEND);
                _allExist = false;
                continue;
            }

            // declared in AndroidManifest.xml
            if(isExistPermission(activity, permission.getPermissionName()) == false) {
                // An undeclared name is left out of both maps, so it is never requested and never
                // counted as needed.
                JoypleLogger.d(TAG + permission.getPermissionName() + " is not android dangerous permission or not exist AndroidManifest.xml");
                permission.setPermissionStatus(PermissionStatus.PERMISSION_NOT_EXIST);
                _allExist = false;
                continue;
            }
            if(_usedPermissions.containsKey(permission.getPermissionName()) == false) {
                _usedPermissions.put(permission.getPermissionName(), permission);
            }

            // already permission
            if(JoyplePermissionHelper.IsPermissionGranted(activity, permission.getPermissionName())) {
                // Granted entries stay out of _needPermissions, so only ungranted ones appear in
                // getNeedPermissionsWithStr.
                JoypleLogger.d(TAG + permission.getPermissionName() + " already permission.");
                permission.setPermissionStatus(PermissionStatus.USER_ALLOWED);
                _someAllowed = true;
            } else {
                if(_needPermissions.containsKey(permission.getPermissionName()) == false) {
                    _needPermissions.put(permission.getPermissionName(), permission);
                }
            }
        }
    }

    /**
     * permissions and grantResults are read as parallel arrays of equal length. Each returned name
     * is matched against every request entry, so duplicates in the request all get the same
     * status. The list of names whose rationale is not shown is rebuilt on each call, but
     * _needPermissions is not changed here.
     */
    public void setRequestResult(String[] permissions, int[] grantResults) {
        _dontShowCheckPermissions.clear();
        for(int perIndex=0; perIndex<permissions.length; ++perIndex) {
            for(int requestIndex=0; requestIndex<_requestPermissions.length; ++requestIndex) {
                if(permissions[perIndex].equals(_requestPermissions[requestIndex].getPermissionName())) {
                    if(grantResults[perIndex] == PackageManager.PERMISSION_GRANTED) {
                        _requestPermissions[requestIndex].setPermissionStatus(PermissionStatus.USER_ALLOWED);
                    } else {
                        _requestPermissions[requestIndex].setPermissionStatus(PermissionStatus.USER_DENIED);
                        _grantResult = PackageManager.PERMISSION_DENIED;
                        // don't show check permission
                        if(JoyplePermissionHelper.ShouldShowRequestPermissionRationale(_activity, permissions[perIndex]) == false) {
                            // A denied name for which the system says no rationale should be shown
                            // is collected here.
                            _dontShowCheckPermissions.add(permissions[perIndex]);
                        }
                    }
                }
            }
        }
    }

    private boolean isExistPermission(Activity activity, String permission) {
        try{
            // Reads the permission names the app's manifest requests; the given name must match
            // one of them exactly.
            String[] permissions = activity.getPackageManager().getPackageInfo(activity.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            // null when the manifest requests no permissions
            if(permissions == null) {
                return false;
            }
            for(String requestedPermission : permissions) {
                if(requestedPermission.compareTo(permission) == 0){
                    return true;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A failed package lookup counts as not declared.
            return false;
        }
    }

    public Activity getActivity() { return _activity; }

    public IPermissionCallback getCallback() {
        return _permissionCallback;
    }

    public RuntimePermissions[] getRequestPermissions() { return _requestPermissions; }

    /**
     * The order follows HashMap iteration, not the order of the request array.
     */
    public String[] getRequestPermissionWithStr() {
        String[] sRequestPermissions = new String[_usedPermissions.size()];
        int index = 0;
        for(String key : _usedPermissions.keySet()) {
            sRequestPermissions[index++] = _usedPermissions.get(key).getPermissionName();
        }
        return sRequestPermissions;
    }

    public String[] getNeedPermissionsWithStr() {
        String[] sNeedPermissions = new String[_needPermissions.size()];
        int index = 0;
        for(String key : _needPermissions.keySet()) {
            sNeedPermissions[index++] = _needPermissions.get(key).getPermissionName();
        }
        return sNeedPermissions;
    }

    /**
     * With nothing needed this is the OTHERS code, and with one needed it is that permission's
     * code. With more than one, it is the code of whichever key the HashMap visits last, plus the
     * OTHERS code, plus 50. Example: code c for the last key and o for OTHERS give c + o + 50.
     */
    public int getRequestCode() {
        int nRequestCode = RuntimePermissions.Permission.OTHERS.getRequestCode();
        for(String key : _needPermissions.keySet()) {
            nRequestCode = _needPermissions.get(key).getRequestCode();
        }
        return _needPermissions.size() > 1 ? nRequestCode + RuntimePermissions.Permission.OTHERS.getRequestCode() + 50 : nRequestCode;
    }

    /**
     * Reflects the state at construction. It returns false if anything is still needed, and
     * otherwise true only if at least one declared entry was already granted, so a request whose
     * entries were all skipped gives false.
     */
    public boolean isAllowed() {
        if(_needPermissions.size() > 0) return false;
        return _someAllowed;
    }

    /**
     * Returns true whenever something is needed, and otherwise false if any entry was skipped.
     * Example: one granted and one undeclared permission give an empty need map and _allExist
     * false, so the result is false.
     */
    public boolean isExist() {
        if(_needPermissions.size() > 0) return true;
        return _allExist;
    }

    public int getGrantResult() { return _grantResult; }

    public boolean getExistDesc() { return _existDesc; }

    public boolean isDontShowPermission() {
        if(_dontShowCheckPermissions.size() > 0) return true;
        return false;
    }

    /**
     * Returns a new array holding the names collected by the most recent setRequestResult call.
     */
    public String[] getDontShowPermissionNames() {
        return _dontShowCheckPermissions.toArray(new String[0]);
    }

    @Override
    public String toString() {
        // Lists the needed names, each followed by a comma, for example "( a,b, )".
        StringBuilder log = new StringBuilder();
        log.append("( ");
        for(String key : _needPermissions.keySet()) {
            log.append(key).append(",");
        }
        log.append(" )");
        return log.toString();
    }
}
