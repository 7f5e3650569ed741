/*
 * Resolves resource IDs by name at run time through Resources.getIdentifier, using the main
 * context held by GameInfoManager. The Resources object and the package name are cached in statics
 * on first use and are never refreshed afterward. pick returns -1 when no main context is set yet.
 * Otherwise it returns whatever getIdentifier gives, which is 0 for an unknown name. getString and
 * colorData first resolve the ID, then read the actual value.
 */
package com.galvano.platform.common;

import android.content.res.Resources;

/**
 * 조이시티 플랫폼에서 리소스를 사용할때,
 * 명시적으로 이 클래스를 거처 사용한다.
 */
public class JR {
  private static Resources res;
  private static String    packageName;


  private static Resources getResources() {

    // Checked before caching, so res stays null until a main context exists.
    if (GameInfoManager.GetInstance().GetMainContext() == null)
      return null;

    if (res == null)
      res = GameInfoManager.GetInstance().GetMainContext().getResources();

    return res;
  }


  private static String packageName() {
    // Only reached through pick after it has confirmed the main context is set.
    if (packageName == null)
      packageName = GameInfoManager.GetInstance().GetMainContext().getPackageName();
    return packageName;
  }


  private static int pick(String resName, String resFolderName) {
    if (GameInfoManager.GetInstance().GetMainContext() == null) {
      return -1;
    }
    else {
      // For example, string("title") looks up string/title inside the main context's own package.
      return getResources().getIdentifier(resName, resFolderName, packageName());
    }
  }


  public static int string(String name) {
    return pick(name, "string");
  }

  public static String getString(String name) {
    return getResources().getString(string(name));
  }

  public static int dimen(String name) {
    return pick(name, "dimen");
  }


  public static int drawable(String name) {
    return pick(name, "drawable");
  }


  public static int id(String name) {
    return pick(name, "id");
  }


  public static int attr(String name) {
    return pick(name, "attr");
  }


  public static int layout(String name) {
    return pick(name, "layout");
  }


  public static int menu(String name) {
    return pick(name, "menu");
  }


  public static int style(String name) {
    return pick(name, "style");
  }


  public static int integer(String name) {
    return pick(name, "integer");
  }


  public static int anim(String name) {
    return pick(name, "anim");
  }


  public static int raw(String name) {
    return pick(name, "raw");
  }


  public static int color(String name) {
    return pick(name, "color");
  }


  /**
   * Returns the color value itself, not the resource ID that color() returns.
   */
  public static int colorData(String name) {
    return getResources().getColor(color(name));
  }


  public static int array(String name) {
    return pick(name, "array");
  }


  public static int bool(String name) {
    return pick(name, "bool");
  }
}
