/*
 * Describes an identity provider: which AuthType it is and the provider-specific id it uses.
 */
package com.galvano.platform.common.idp;

import com.galvano.platform.common.AuthType;

public interface IIdpAuthInfo {
    AuthType getAuthType();
    String getAuthProviderId();
}
