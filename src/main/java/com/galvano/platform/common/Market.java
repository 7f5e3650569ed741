/*
 * Payment markets with numeric codes. Only ONESTORE's code depends on the isReal flag. ValueOf
 * maps codes back to markets and falls back to GOOGLE.
 */
package com.galvano.platform.common;

public enum Market {

  GOOGLE(1), ONESTORE(2) {

    @Override
    public int GetMarketCode(boolean isReal) {
      // Real builds use code 2; all others use 5.
      return isReal ? 2 : 5;
    }
  },
  MYCARD(21), ALIPAY(25), AMAZON(27);

  private int mMarketCode;

  Market(int marketCode) {
    mMarketCode = marketCode;
  }

  public int GetMarketCode(boolean isReal) {
    return mMarketCode;
  }

  public static Market ValueOf(int marketCode) {
    switch (marketCode) {
      // Both ONESTORE codes, 2 and 5, map back to ONESTORE.
      case 5:
      case 2:
        return ONESTORE;
      case 21:
        return MYCARD;
      case 25:
        return ALIPAY;
      case 27:
        return AMAZON;
      case 1:
        return GOOGLE;
      // Any unknown code, such as 99, yields GOOGLE.
      default:
        return GOOGLE;
    }
  }
}
