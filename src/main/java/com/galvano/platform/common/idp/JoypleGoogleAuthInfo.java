/*
 * Provider info for Google: type GOOGLE, returning the server client id given at construction as
 * its provider id.
 */
package com.galvano.platform.common.idp;

import com.galvano.platform.common.AuthType;

public class JoypleGoogleAuthInfo implements IIdpAuthInfo{
    private String mServerClientId;

    public JoypleGoogleAuthInfo(String serverClientId) {
        mServerClientId = serverClientId;
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.GOOGLE;
    }

    @Override
    public String getAuthProviderId() {
        return mServerClientId;
    }
}
