/*
 * The stand-in's sign-in screen (no Google account picker here): it answers at once with one
 * plain account whose id is the system property "google.account.id", and, when the options asked
 * for one, an id token "header.payload.sig" whose Base64 JSON payload carries "sub" (that id) and
 * "aud" (the client id).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

public class SignInActivity extends Activity {
    static final String EXTRA_CLIENT_ID = "client_id";
    static final String EXTRA_ID = "id";
    static final String EXTRA_ID_TOKEN = "id_token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = System.getProperty("google.account.id", "100000000000000000001");
        String clientId = getIntent().getStringExtra(EXTRA_CLIENT_ID);
        Intent data = new Intent().putExtra(EXTRA_ID, id);
        if (clientId != null) {
            try {
                String payload = new JSONObject().put("sub", id).put("aud", clientId).toString();
                // The token has no real signature, so a server that verifies Google id tokens
                // rejects it; only its payload carries meaning.
                data.putExtra(EXTRA_ID_TOKEN, "e30." + Base64.encodeToString(payload.getBytes("UTF-8"), Base64.NO_WRAP) + ".stand-in");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
