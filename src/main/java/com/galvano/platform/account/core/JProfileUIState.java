/*
 * An immutable pair of a close-type string and its optional data. The constructor is
 * package-private, so code outside this package only reads what Joyple.showProfileByUI builds.
 */
package com.galvano.platform.account.core;

/** How the account-settings screen closed, with the data it returned. */
public class JProfileUIState {

    private final String uiStateType;
    private final Object uiStateData;

    JProfileUIState(String uiStateType, Object uiStateData) {
        this.uiStateType = uiStateType;
        this.uiStateData = uiStateData;
    }

    public String getUiStateType() {
        return uiStateType;
    }

    public Object getUiStateData() {
        return uiStateData;
    }
}
