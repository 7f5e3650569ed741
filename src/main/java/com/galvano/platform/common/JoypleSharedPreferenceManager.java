/*
 * Static helpers that keep login tokens, login type, consent and guest flags, advertising-ID data,
 * notification icon names and a list of local push event IDs in one private SharedPreferences
 * file. The file handle is cached after the first call, so every later call uses it whichever
 * context is passed. Writes go through apply. The event IDs are stored as one comma-joined string:
 * add appends to it, get parses it, and remove rewrites it. getCommonPreferences opens a separate
 * file and does not use the cache.
 */
package com.galvano.platform.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JoypleSharedPreferenceManager {

  private static final String   TAG                          = JoypleUtil.GetClassTagName(JoypleSharedPreferenceManager.class);

  private static final String   TOKEN_LOCAL_STORE_KEY        = "com.galvano.platform.account.sdk.PreferenceKey";

  private static final String   LOGIN_TYPE_NAME              = "loginType";

  private static final String   SHORT_TOKEN_NAME             = "accessToken";

  private static final String   LONG_TOKEN_NAME              = "refreshToken";

  private static final String   HASH_ADVERTISING_ID          = "hashAdvertisingId";

  private static final String   COLLECT_ADVERTISING_ID_STATE = "collectAdvertisingIdState_new";

  private static final String   AGREEMENT_STATUS_NAME        = "agreementStatus";

  private static final String   AGREEMENT_PUSH_MARKETING_NAME = "agreementPushMarketing";

  private static final String   ALREADY_LOGIN_NAME           = "alreadyLogin";

  private static final String   CONNECTED_PLAYGAMES          = "connected_pgs";

  private static final String   GAME_LANGUAGE_NAME           = "gameLanguage";

  private static final String   IS_GUEST                     = "isguest";

  private static final String   LOGIN_EMAIL                  = "login_email";

  private static final String   NOTIFICATION_SMALL_ICON_NAME= "notification_small_icon_name";

  private static final String   NOTIFICATION_LARGE_ICON_NAME = "notification_large_icon_name";

  private static final String   NOTIFICATION_LOCAL_EVEND_IDS = "local_push_event_ids";

  /**
   * Shared by every method below once getPreference has filled it.
   */
  private static SharedPreferences mPreferences              = null;

  private static final String   GALVANO_COMMON_PREF_KEY      = "com.galvano.platform.pref";


  private static SharedPreferences getPreference(Context context) {

    // Only the first context is used to open the file; later contexts are ignored.
    if (mPreferences == null) {

      mPreferences = context.getSharedPreferences(TOKEN_LOCAL_STORE_KEY, Context.MODE_PRIVATE);

    }

    return mPreferences;
  }


  /**
   * Both tokens are removed in one edit, and all other keys stay untouched.
   */
  public static void clearTokens(Context context) {

    Editor editor = getPreference(context).edit();

    editor.remove(SHORT_TOKEN_NAME);

    editor.remove(LONG_TOKEN_NAME);

    // apply updates the in-memory values at once and writes to disk asynchronously, so an
    // immediate getAccessToken already sees null.
    editor.apply();

    JoypleLogger.d(TAG + "%s", "access_token & refresh_token preferences has been removed.");

  }


  /**
   * Both tokens are written in one edit; under SharedPreferences, a null value removes that key.
   */
  public static void setTokens(Context context, String accessToken, String refreshToken) {

    Editor editor = getPreference(context).edit();

    editor.putString(SHORT_TOKEN_NAME, accessToken);

    editor.putString(LONG_TOKEN_NAME, refreshToken);

    editor.apply();

    JoypleLogger.d(TAG + "%s", "access_token/refresh_token has been stored to preferences.");

  }


  public static String getAccessToken(Context context) {

    // Null when the token was never stored or has been cleared.
    return getPreference(context).getString(SHORT_TOKEN_NAME, null);

  }


  public static String getRefreshToken(Context context) {

    return getPreference(context).getString(LONG_TOKEN_NAME, null);

  }


  public static void setHashAdvertisingId(Context context, String hashAdvertisingId) {
    Editor editor = getPreference(context).edit();
    editor.putString(HASH_ADVERTISING_ID, hashAdvertisingId);
    editor.apply();
  }


  public static String getHashAdvertisingId(Context context) {
    return getPreference(context).getString(HASH_ADVERTISING_ID, null);
  }


  public static void setCollectAdvertisingIdState(Context context, boolean state) {
    Editor editor = getPreference(context).edit();
    editor.putBoolean(COLLECT_ADVERTISING_ID_STATE, state);
    editor.apply();
  }


  public static boolean getCollectAdvertisingIdState(Context context) {
    // Defaults to false, so collection counts as off until it is explicitly enabled.
    return getPreference(context).getBoolean(COLLECT_ADVERTISING_ID_STATE, false);
  }


  public static void setLoginType(Context context, AuthType type) {

    Editor editor = getPreference(context).edit();

    // The enum constant's name is stored, so getLoginType returns that name as text; renaming a
    // constant leaves older stored values no longer matching.
    editor.putString(LOGIN_TYPE_NAME, type.name());

    editor.apply();
  }


  public static String getLoginType(Context context) {

    return getPreference(context).getString(LOGIN_TYPE_NAME, null);

  }


  public static void setAgreementStatus(Context context, boolean status) {
    Editor editor = getPreference(context).edit();

    editor.putBoolean(AGREEMENT_STATUS_NAME, status);

    editor.apply();
  }


  public static boolean getAgreementStatus(Context context) {
    return getPreference(context).getBoolean(AGREEMENT_STATUS_NAME, false);
  }


  public static void setAgreementPushMarketing(Context context, boolean status) {
    Editor editor = getPreference(context).edit();

    editor.putBoolean(AGREEMENT_PUSH_MARKETING_NAME, status);

    editor.apply();
  }


  public static void setAlreadyLoginStatus(Context context, boolean status) {
    Editor editor = getPreference(context).edit();

    editor.putBoolean(ALREADY_LOGIN_NAME, status);

    editor.apply();
  }


  public static boolean getAlreadyLoginStatus(Context context) {
    return getPreference(context).getBoolean(ALREADY_LOGIN_NAME, false);
  }


  public static void setAllowedPlayGames(Context context, boolean status) {
    Editor editor = getPreference(context).edit();

    editor.putBoolean(CONNECTED_PLAYGAMES, status);

    editor.apply();
  }


  public static boolean getAllowedPlayGames(Context context) {
    return getPreference(context).getBoolean(CONNECTED_PLAYGAMES, false);
  }


  public static void setIsGuest(Context context, boolean status) {
    Editor editor = getPreference(context).edit();

    editor.putBoolean(IS_GUEST, status);

    editor.apply();
  }


  public static boolean getIsGuest(Context context) {
    return getPreference(context).getBoolean(IS_GUEST, false);
  }


  public static void setLoginEmail(Context context, String loginEmail) {
    Editor editor = getPreference(context).edit();

    editor.putString(LOGIN_EMAIL, loginEmail);

    editor.apply();
  }


  public static String getLoginEmail(Context context) {
    // Unlike the token getters, this defaults to an empty string rather than null.
    return getPreference(context).getString(LOGIN_EMAIL, "");
  }

  public static void setNotificationIconName(Context context, String smallIconName, String largeIconName) {
    // Null or empty names are both stored as "", matching the getters' default.
    smallIconName = TextUtils.isEmpty(smallIconName) ? "" : smallIconName;
    largeIconName = TextUtils.isEmpty(largeIconName) ? "" : largeIconName;

    Editor editor = getPreference(context).edit();

    editor.putString(NOTIFICATION_SMALL_ICON_NAME, smallIconName);
    editor.putString(NOTIFICATION_LARGE_ICON_NAME, largeIconName);

    editor.apply();
  }


  public static String getNotificationSmallIconName(Context context) {
    return getPreference(context).getString(NOTIFICATION_SMALL_ICON_NAME, "");
  }


  public static String getNotificationLargeIconName(Context context) {
    return getPreference(context).getString(NOTIFICATION_LARGE_ICON_NAME, "");
  }


  public static void addLocalPushEventID(Context context, int eventID) {

    SharedPreferences sharedPreferences = getPreference(context);

    SharedPreferences.Editor editor = sharedPreferences.edit();

    // An empty string when no ID has been stored yet.
    String localPushEventIds = sharedPreferences.getString(NOTIFICATION_LOCAL_EVEND_IDS, "");

    try {
      // A comma is always prepended, so adding 7 and then 12 to an empty value gives ",7,12";
      // duplicates are kept.
      editor.putString(NOTIFICATION_LOCAL_EVEND_IDS, localPushEventIds + "," + eventID);
      editor.apply();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

  }


  public static List<Integer> getLocalPushEventIDs(Context context) {

    SharedPreferences sharedPreferences = getPreference(context);

    String localPushEventIds = sharedPreferences.getString(NOTIFICATION_LOCAL_EVEND_IDS, "");

    List<Integer> resultList;

    if (TextUtils.isEmpty(localPushEventIds)) {
      resultList = new ArrayList<Integer>();
    }
    else {
      resultList = new ArrayList<Integer>();

      // Splitting ",7,12" gives "", "7" and "12"; the leading empty piece is discarded by the
      // catch below.
      String[] ids = localPushEventIds.split(",");

      for (String id : ids) {
        try {
          resultList.add(Integer.parseInt(id));
        }
        catch (NumberFormatException e) {

        }
      }
    }

    return resultList;
  }


  public static void removeLocalPushEventID(Context context, int eventID) {

    List<Integer> localPushEventIDs = getLocalPushEventIDs(context);

    // With nothing stored, there is nothing to rewrite.
    if (localPushEventIDs.size() == 0) {
      return;
    }

    // Arrays.asList boxes the int into an Integer, so removeAll drops every occurrence by value;
    // remove(int) would instead remove by index.
    localPushEventIDs.removeAll(Arrays.asList(eventID));

    SharedPreferences.Editor editor = getPreference(context).edit();

    // Rewritten without a leading comma: removing 7 from ",7,12" stores "12", and removing every
    // ID stores "".
    editor.putString(NOTIFICATION_LOCAL_EVEND_IDS, TextUtils.join(",", localPushEventIDs));

    editor.apply();

  }


  /**
   * A separate file that is looked up on each call rather than cached.
   */
  public static SharedPreferences getCommonPreferences(final Context context) {
    return context.getSharedPreferences(GALVANO_COMMON_PREF_KEY, Context.MODE_PRIVATE);
  }
}
