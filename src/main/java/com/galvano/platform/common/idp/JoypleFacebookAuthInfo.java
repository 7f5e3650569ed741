/*
 * Provider info for Facebook: type FACEBOOK, returning the Facebook app id given at construction
 * as its provider id.
 */
package com.galvano.platform.common.idp;

import com.galvano.platform.common.AuthType;

public class JoypleFacebookAuthInfo implements IIdpAuthInfo{
    private String mFacebookAppId;

    public JoypleFacebookAuthInfo(String facebookAppId) {
        mFacebookAppId = facebookAppId;
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.FACEBOOK;
    }

    @Override
    public String getAuthProviderId() {
        return mFacebookAppId;
    }
}
