/*
 * Maps numeric login type codes to authentication kinds, each carrying a flag for external
 * notification. valueOf(int) converts a numeric code back to a constant.
 */
package com.galvano.platform.common;

public enum AuthType {

    NONE(0, false),
    GUEST(1, false),
    JOYPLE(3, false),

    FACEBOOK(4, false),
    GOOGLE(5, false),
    TWITTER(6, false),
    NAVER(7, false),

    GOOGLE_PLAY(8, false), // google play at android
    REFRESH_TOKEN(9, true),
    JOIN(10, false),
    RETRY_API(11, true),
    CHINA_360(12, false),

    KAKAO(28, false),
    APPLE(31, false);


    private int loginType;
    /**
     * Only REFRESH_TOKEN and RETRY_API set this flag to true.
     */
    private boolean notifyExternal = false;

    AuthType(int loginType, boolean notifyExternal) {
        this.loginType = loginType;
        this.notifyExternal = notifyExternal;
    }

    public int getLoginType() {
        return loginType;
    }

    public boolean isNotifyExternal() {
        return notifyExternal;
    }

    /**
     * Overloads the enum's name-based valueOf. Codes 22 and 23 also map to FACEBOOK, so
     * getLoginType on the result can differ from the input: 22 gives back 4.
     */
    public static AuthType valueOf(int loginType) {

        switch (loginType) {
            case 0: return AuthType.NONE;
            case 1: return AuthType.GUEST;
            case 3: return AuthType.JOYPLE;
            case 4:
            case 22:
            case 23: return AuthType.FACEBOOK;

            case 5: return AuthType.GOOGLE;
            case 6: return AuthType.TWITTER;
            case 7: return AuthType.NAVER;
            case 8: return AuthType.GOOGLE_PLAY;
            case 9: return AuthType.REFRESH_TOKEN;
            case 10: return AuthType.JOIN;
            case 11: return AuthType.RETRY_API;
            case 12: return AuthType.CHINA_360;
            case 28: return AuthType.KAKAO;
            case 31: return AuthType.APPLE;
            // Any unknown code, including 2, falls back to GUEST rather than NONE or an error.
            default:
                return AuthType.GUEST;
        }
    }
}
