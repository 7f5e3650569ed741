/*
 * Process-wide cache, created lazily by a holder class, that keeps only the latest JoypleProfile;
 * any other model passed in is ignored.
 */
package com.galvano.platform.account.model.local;

import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.common.JoypleObject;

/** In-memory cache of the last models received. */
public class JoypleData {

    private JoypleProfile profile;

    private static final class JoypleDataHolder {
        static final JoypleData instance = new JoypleData();
    }

    public static JoypleData getInstance() {
        return JoypleDataHolder.instance;
    }

    /**
     * Not synchronized; getProfile returns null until a profile has been stored.
     */
    public void castAndStoreJoypleObject(JoypleObject object) {
        if (object instanceof JoypleProfile) {
            profile = (JoypleProfile) object;
        }
    }

    public JoypleProfile getProfile() {
        return profile;
    }
}
