/*
 * Carries an API outcome back to a caller: a status, optional content, and an error code and
 * message. Instances are built only through Builder, usually via the static getSuccessResult and
 * getFailResult factories, and nothing can change them afterward. Success results leave the error
 * code at 0 and the message null; failure results leave the content null. For example,
 * getFailResult(-500, "IOException error") yields status 0, code -500, and isSuccess false.
 */
package com.galvano.platform.common;

public class JoypleResult<T> {

  public static final int API_FAILED      = 0;

  public static final int API_SUCCESS     = 1;

  /**
   * Api Result 값을 Caller에게 알리기 위한 Like Parcel 객체
   */
  private int             mStatus;

  private T               mContent;

  private int             mErrorCode;

  private String          mErrorMessage;


  /**
   * 성공 이벤트를 전달
   */
  public static JoypleResult<Void> getSuccessResult() {
    return new Builder<Void>().status(API_SUCCESS).build();
  }


  /**
   * 성공 이벤트를 전달
   *
   * @param content 콘텐츠 정보
   *
   * @param <T> 콘텐츠의 타입
   *
   * @return 성공 이벤트를 담은 Result 객체
   */
  public static <T> JoypleResult<T> getSuccessResult(T content) {
    return new Builder<T>().status(API_SUCCESS).content(content).build();
  }


  /**
   * 실패 이벤트를 전달
   */
  public static <T> JoypleResult<T> getFailResult(int errorCode, String errorMessage) {
    return new Builder<T>().status(API_FAILED).error(errorCode, errorMessage).build();
  }


  /**
   * Copies only the error code and message, so a failure can be re-typed for a different content
   * type; the status is set to failed even if the source had succeeded.
   */
  public static <T> JoypleResult<T> getFailResult(final JoypleResult<?> result) {
    return new Builder<T>().status(API_FAILED).error(result.getErrorCode(), result.getErrorMessage()).build();
  }


  private JoypleResult(Builder<T> builder) {
    mStatus = builder.mStatus;
    mContent = builder.mContent;
    mErrorCode = builder.mErrorCode;
    mErrorMessage = builder.mErrorMessage;
  }


  /**
   * Any status other than 1 counts as failure.
   */
  public boolean isSuccess() {
    return mStatus == API_SUCCESS;
  }


  public int getStatus() {
    return mStatus;
  }


  public T getContent() {
    return mContent;
  }


  public int getErrorCode() {
    return mErrorCode;
  }


  public String getErrorMessage() {
    return mErrorMessage;
  }

  @Override
  public String toString()
  {
    StringBuilder log = new StringBuilder();

    log.append("[ JoypleResult Info ]\n");

    log.append("status : ");
    log.append(mStatus);
    log.append("\n");

    log.append("ErrorCode : ");
    log.append(mErrorCode);
    log.append("\n");

    log.append("ErrorMsg : ");
    log.append(mErrorMessage);
    log.append("\n");

    // Content is printed only when it is present, so failure results end after the error message.
    if (mContent != null)
    {
      log.append("content : ");
      log.append(mContent.toString());
    }

    return log.toString();
  }


  /**
   * A status that is never set stays 0, which equals API_FAILED.
   */
  public static class Builder<T> {
    private int    mStatus;

    private T      mContent;

    private int    mErrorCode;

    private String mErrorMessage;


    public Builder()
    {

    }

    public Builder<T> status(int status) {
      mStatus = status;
      return this;
    }


    public Builder<T> content(T content) {
      mContent = content;
      return this;
    }


    public Builder<T> error(int errorCode, String errorMessage) {
      mErrorCode = errorCode;
      mErrorMessage = errorMessage;
      return this;
    }


    public JoypleResult<T> build() {
      return new JoypleResult<>(this);
    }
  }
}
