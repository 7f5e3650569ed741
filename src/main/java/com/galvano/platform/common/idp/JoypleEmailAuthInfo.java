/*
 * Provider info for Joyple email accounts: type JOYPLE with an empty provider id.
 */
package com.galvano.platform.common.idp;

import com.galvano.platform.common.AuthType;

public class JoypleEmailAuthInfo implements IIdpAuthInfo {
    @Override
    public AuthType getAuthType() {
        return AuthType.JOYPLE;
    }

    @Override
    public String getAuthProviderId() {
        return "";
    }
}
