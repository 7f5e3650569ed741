/*
 * Endpoint URLs joined once from the server hosts when this class initializes. The email endpoint
 * uses the account host and the others use the content host, and a later host change does not
 * reach these strings.
 */
package com.galvano.platform.account.net;

import com.galvano.platform.common.server.JoypleServer;

/** Profile edit endpoints; joined once, when the class loads. */
public class JoypleApp {
    public static String EMAIL_CHANGE_URI           = JoypleServer.getInstance().getAccountServerUrl() + "/v2/users/email/change";
    public static String PROFILE_IMG_CHANGE_URI     = JoypleServer.getInstance().getContentServerUrl() + "/v2/users/profile/image";
    public static String NICKNAME_CHANGE_URI        = JoypleServer.getInstance().getContentServerUrl() + "/v2/users/nickname/change";
    public static String GREETING_CHANGE_URI        = JoypleServer.getInstance().getContentServerUrl() + "/v2/users/greeting/change";
    public static String ADDITIONAL_INFO_CHANGE_URI = JoypleServer.getInstance().getContentServerUrl() + "/v2/users/additional/change";
}
