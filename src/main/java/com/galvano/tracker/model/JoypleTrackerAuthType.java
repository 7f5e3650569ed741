/*
 * Maps the platform's numeric auth ids to enum values and back.
 */
package com.galvano.tracker.model;

/** Auth method ids as the platform numbers them: 22 and 23 are FACEBOOK too, an unknown id gives GUEST. */
public enum JoypleTrackerAuthType {
    NONE(0),
    GUEST(1),
    JOYPLE(3),
    FACEBOOK(4),
    GOOGLE(5),
    TWITTER(6),
    NAVER(7),
    GOOGLE_PLAY(8),
    CHINA_360(12),
    KAKAO(28),
    APPLE(31);

    private final int authTypeID;

    JoypleTrackerAuthType(int authTypeID) {
        this.authTypeID = authTypeID;
    }

    public int getAuthTypeID() {
        return authTypeID;
    }

    /**
     * An int overload beside the generated valueOf(String). For example, 4, 22 and 23 give
     * FACEBOOK, 0 gives NONE, and an unlisted id such as 2 gives GUEST.
     */
    public static JoypleTrackerAuthType valueOf(int authTypeID) {
        if (authTypeID == 22 || authTypeID == 23) {
            return FACEBOOK;
        }
        for (JoypleTrackerAuthType authType : values()) {
            if (authType.authTypeID == authTypeID) {
                return authType;
            }
        }

        return GUEST;
    }
}
