/*
 * Maps each login UI kind to an integer code and back, with LOGIN_UI as the fallback for unknown
 * codes.
 */
package com.galvano.platform.account.core;

public enum JoypleUIType {
    NONE(0),
    LOGIN_UI(1),
    SWITCH_ACCOUNT_UI(2),
    ACCOUNT_SETTING_UI(3),
    GUEST_ACCOUNT_LINK_UI(4);

    private int mLoginViewType;

    private JoypleUIType(int loginViewType) {
        mLoginViewType = loginViewType;
    }

    public int getLoginUIType() {
        return mLoginViewType;
    }

    /**
     * Codes 0 to 4 return their own constant. Any other code, such as -1 or 7, falls back to
     * LOGIN_UI rather than NONE.
     */
    public static JoypleUIType valueOf(int loginViewType) {
        switch (loginViewType) {
            case 1:
                return JoypleUIType.LOGIN_UI;
            case 2:
                return JoypleUIType.SWITCH_ACCOUNT_UI;
            case 3:
                return JoypleUIType.ACCOUNT_SETTING_UI;
            case 4:
                return JoypleUIType.GUEST_ACCOUNT_LINK_UI;
            case 0:
                return JoypleUIType.NONE;
            default:
                return JoypleUIType.LOGIN_UI;
        }
    }
}
