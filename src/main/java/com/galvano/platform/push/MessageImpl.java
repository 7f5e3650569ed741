/*
 * Singleton entry point that starts JoyplePushService with no result callback, so setup failures
 * are not reported to the caller.
 */
package com.galvano.platform.push;

import android.app.Activity;

import com.galvano.platform.common.utils.JoypleUtil;

/**
 * Push part of Joyple.Common.Init; the work is done by JoyplePushService.
 */
public class MessageImpl {
    private static final String TAG = JoypleUtil.GetClassTagName(MessageImpl.class);

    public static MessageImpl GetInstance() {
        return MessageImplHolder.Instance;
    }

    /**
     * A null activity makes JoyplePushService fail silently, because no callback is passed.
     */
    public void Initialize(Activity activity) {
        JoyplePushService.getInstance().initialize(activity, null);
    }

    private static final class MessageImplHolder {
        static final MessageImpl Instance = new MessageImpl();
    }
}
