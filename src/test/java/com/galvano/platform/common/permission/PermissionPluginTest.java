/*
 * Tests PermissionPlugin's answers for runtime permissions on a Robolectric host activity. A
 * request either answers at once, when the permission is already granted or not declared, or it
 * waits until the test feeds onRequestPermissionsResult or an activity result back to the host
 * activity. Every answer carries an overall status and a map of per-permission statuses, and
 * assertReply checks both. The detail view, the snackbar and the app settings screen each reply
 * only after their screen or bar closes.
 */
package com.galvano.platform.common.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.galvano.platform.common.permission.ui.PermissionActivity;
import com.galvano.platform.unity.JoypleUnityActivity;
import com.galvano.platform.unity.plugin.PermissionPlugin;
import com.galvano.test.Host;
import com.nispok.snackbar.SnackbarManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PermissionPluginTest {
    /**
     * Host activity from Host.startAndInit(1); permission requests and started screens are read
     * from its shadow.
     */
    private JoypleUnityActivity activity;

    @Before
    public void setUp() {
        activity = Host.startAndInit(1);
        // Auto-open is on for every test; the snackbar test turns it off again for itself.
        PermissionPlugin.SetAutoOpenPermissionView(true);
    }

    /**
     * Status is 1 exactly when errorCode is 0. The overall value is read under the key
     * "permisison_status" and the single permission's value from the "permissions" object.
     */
    private static void assertReply(JSONObject reply, int errorCode, String status, String permission, String permissionStatus) throws Exception {
        assertEquals(errorCode == 0 ? 1 : 0, reply.getInt("status"));
        assertEquals(errorCode, Host.errorCode(reply));
        assertEquals(status, Host.data(reply).getString("permisison_status"));
        assertEquals(permissionStatus, Host.data(reply).getJSONObject("permissions").getString(permission));
    }

    @Test
    public void autoOpenPermissionView() {
        PermissionPlugin.SetAutoOpenPermissionView(false);
        assertFalse(PermissionPlugin.IsAutoOpenPermissionView());
    }

    @Test
    public void grantedAndRationale() {
        // Short names such as "CAMERA" are accepted; the permission is not granted yet, so the
        // answer is false.
        assertFalse(PermissionPlugin.IsPermissionGranted("CAMERA"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The full android.permission name is accepted as well and sees the same grant.
        assertTrue(PermissionPlugin.IsPermissionGranted("android.permission.CAMERA"));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertTrue(PermissionPlugin.ShouldShowRequestPermissionRationale("CAMERA"));
    }

    @Test
    public void requestGranted() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Already granted, so the reply comes without any system request.
        PermissionPlugin.RequestPermission("req", "CAMERA", false);
        assertReply(Host.reply("req"), 0, "USER_ALLOWED", "CAMERA", "USER_ALLOWED");
    }

    @Test
    public void requestDenied() throws Exception {
        PermissionPlugin.RequestPermission("deny", "CAMERA", false);
        // Not granted, so a system request is made; the test reads it back to answer it.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // A denial with no rationale to show gives -604 with overall USER_DENIED_DONT_ASK, while
        // the permission itself reads USER_DENIED.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertReply(Host.reply("deny"), -604, "USER_DENIED_DONT_ASK", "CAMERA", "USER_DENIED");
    }

    @Test
    public void requestNotInManifest() throws Exception {
        // RECORD_AUDIO gives -603 and PERMISSION_NOT_EXIST both overall and for the permission,
        // with no system request to answer.
        PermissionPlugin.RequestPermission("absent", "RECORD_AUDIO", false);
        assertReply(Host.reply("absent"), -603, "PERMISSION_NOT_EXIST", "RECORD_AUDIO", "PERMISSION_NOT_EXIST");
    }

    @Test
    public void detailViewCloses() throws Exception {
        // The second argument is JSON with the permissions to list and the
        // permission_enable_choice flag.
        PermissionPlugin.ShowDetailPermissionView("detail", "{\"permissions\":[\"READ_PHONE_STATE\"],\"permission_enable_choice\":true}");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());
        // The screen is built from the started intent, so it receives the arguments the plugin put
        // in it.
        PermissionActivity view = Robolectric.buildActivity(PermissionActivity.class, started).setup().get();
        view.findViewById(view.getResources().getIdentifier("joyple_permission_confirm_btn", "id", view.getPackageName())).performClick();
        assertTrue(view.isFinishing());
        // The reply is sent only when the host activity gets the screen's result back.
        shadowOf(activity).receiveResult(started, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
        // READ_PHONE_STATE was never requested, so it reads NONE.
        assertReply(Host.reply("detail"), 0, "DETAIL_VIEW_CLOSE", "READ_PHONE_STATE", "NONE");
    }

    @Test
    public void snackbarActionAndDismissal() throws Exception {
        PermissionPlugin.SetAutoOpenPermissionView(false);
        // The 60000 ms duration keeps the bar up, so the reply comes from the click or the
        // explicit dismissal rather than a timeout.
        PermissionPlugin.ShowPermissionSnack("snack", "READ_PHONE_STATE", false, 60000);
        // Two seconds of looper time let the bar appear before its action view is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SnackbarManager.getCurrentSnackbar().findViewById(com.nispok.snackbar.R.id.sb__action).performClick();
        assertReply(Host.reply("snack"), 0, "SNACKBAR_DETAIL", "READ_PHONE_STATE", "NONE");
        // Lets the first bar leave before the second is shown, so getCurrentSnackbar returns the
        // new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        PermissionPlugin.ShowPermissionSnack("snack2", "READ_PHONE_STATE", false, 60000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Dismissing the bar without pressing its action answers SNACKBAR_DISMISSED.
        SnackbarManager.getCurrentSnackbar().dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertReply(Host.reply("snack2"), 0, "SNACKBAR_DISMISSED", "READ_PHONE_STATE", "NONE");
    }

    @Test
    public void applicationDetailSetting() throws Exception {
        // Opens the system app details screen for a result.
        PermissionPlugin.ShowApplicationDetailSetting("settings", "CAMERA");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The grant happens while the settings screen is open; although the result is
        // RESULT_CANCELED, the reply reports the current state, USER_ALLOWED.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertReply(Host.reply("settings"), 0, "USER_ALLOWED", "CAMERA", "USER_ALLOWED");
    }

    @Test
    public void applicationDetailSettingWithoutCallback() {
        // With a null callback the settings screen still opens, and its result must produce no
        // reply.
        JoyplePermissionHelper.ShowApplicationDetailSetting(activity, "CAMERA", null);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertTrue(Host.replies.isEmpty());
    }
}
