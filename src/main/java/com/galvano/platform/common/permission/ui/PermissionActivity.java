/*
 * Builds one description line per described permission from the intent's name list, using
 * localized text with fallbacks, then shows a confirm button and, when the choice is enabled, a
 * cancel button. Every exit goes through finishWith, which sets the result code and passes back
 * the opener's request key so the opener can match the result to its request.
 */
package com.galvano.platform.common.permission.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.permission.PermissionUtils;
import com.galvano.platform.common.permission.RuntimePermissions;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * Detail view opened by JoyplePermissionHelper: describes each permission. Confirm returns
 * RESULT_OK; with the choice enabled, cancel (or back) returns 1, declined. The result always
 * echoes "permission_request_key".
 */
public class PermissionActivity extends Activity {
    private static final String TAG = JoypleUtil.GetClassTagName(PermissionActivity.class);
    /**
     * These extra keys must match the ones the opener puts into the intent.
     */
    private static final String PERMISSION_REQUEST_KEY = "permission_request_key";
    private static final String PERMISSION_ENABLE_CHOICE_KEY = "permission_enable_choice";
    private static final String PERMISSIONS_NAME_KEY = "permissions_name_key";

    private boolean mEnableChoice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(res("joyple_permission_activity", "layout"));
        // Defaults to false, so without the extra the cancel button is hidden and back counts as
        // confirm.
        mEnableChoice = getIntent().getBooleanExtra(PERMISSION_ENABLE_CHOICE_KEY, false);

        StringBuilder desc = new StringBuilder();
        String[] names = getIntent().getStringArrayExtra(PERMISSIONS_NAME_KEY);
        // A missing name list gives an empty description instead of a null dereference.
        for (String name : names == null ? new String[0] : names) {
            RuntimePermissions.Permission permission = RuntimePermissions.getRuntimePermissions(name).getPermission();
            if (!PermissionUtils.existDescription(permission)) continue;
            boolean storage = permission == RuntimePermissions.Permission.WRITE_EXTERNAL_STORAGE
                    || permission == RuntimePermissions.Permission.READ_EXTERNAL_STORAGE;
            // Storage permissions get the storage text and every other described one the account
            // text; with no localized text the raw name is shown, so
            // "android.permission.READ_PHONE_STATE" untranslated appears as that string.
            desc.append(localize(storage ? "permission_writestore_simple_desc" : "permission_account_simple_desc", name)).append('\n');
        }
        ((TextView) findViewById(res("joyple_permission_desc", "id"))).setText(desc.toString().trim());

        Button confirm = (Button) findViewById(res("joyple_permission_confirm_btn", "id"));
        // Falls back to the platform's own OK label.
        confirm.setText(localize("permission_confirm", getString(android.R.string.ok)));
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(RESULT_OK);
            }
        });
        Button cancel = (Button) findViewById(res("joyple_permission_cancel_btn", "id"));
        cancel.setVisibility(mEnableChoice ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_FIRST_USER is 1, the declined code.
                finishWith(RESULT_FIRST_USER);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back matches the buttons: declined when cancel is offered, confirmed when it is not.
        finishWith(mEnableChoice ? RESULT_FIRST_USER : RESULT_OK);
    }

    private void finishWith(int resultCode) {
        Intent data = new Intent();
        // -1 when the opener supplied no request key.
        data.putExtra(PERMISSION_REQUEST_KEY, getIntent().getIntExtra(PERMISSION_REQUEST_KEY, -1));
        setResult(resultCode, data);
        finish();
    }

    /**
     * Resources are looked up by name at run time, so the host package must contain these names; a
     * missing one yields 0.
     */
    private int res(String name, String type) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    /**
     * Null or empty localized text means the fallback is used.
     */
    private static String localize(String key, String fallback) {
        String text = LanguageDataAdapter.getInstance().getLocalizeString(key);
        return TextUtils.isEmpty(text) ? fallback : text;
    }
}
