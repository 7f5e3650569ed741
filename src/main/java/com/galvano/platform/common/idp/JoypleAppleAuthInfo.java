/*
 * Fixed provider info for Apple sign-in: type APPLE with the constant id "apple".
 */
package com.galvano.platform.common.idp;

import com.galvano.platform.common.AuthType;

public class JoypleAppleAuthInfo implements IIdpAuthInfo {
    @Override
    public AuthType getAuthType() {
        return AuthType.APPLE;
    }

    @Override
    public String getAuthProviderId() {
        return "apple";
    }
}
