package com.galvano.platform.account.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.galvano.platform.account.net.Response;

/**
 * Response의 처리를 담당하는 콜백 Handler
 */
public abstract class ResponseCallback extends Handler {

    /**
     * Only these two what values are handled; any other value is ignored and neither callback
     * runs.
     */
    private static final int SUCCESS = 1;
    private static final int FAILED = 0;

    private Context context;

    /**
     * 성공 혹은 실패 콜백에서 전달받은 response를 통해 UI를 컨트롤 할경우
     * context에 대한 참조를 위해 이 메서드를 사용한다
     * @param context ui에 대한 참조를 제공하는 인자
     */
    public ResponseCallback(Context context) {
        // Both constructors use Handler's default looper, so the callbacks run on the thread that
        // created this object.
        this.context = context;
    }

    /**
     * Leaves context null, so getContext returns null.
     */
    public ResponseCallback(){

    }

    public Context getContext() {
        return context;
    }

    /**
     * 메시지의 what 값에 따라 성공 또는 실패 콜백을 호출한다
     * @param msg 네트워크 응답 처리
     */
    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case SUCCESS:
                // msg.obj is cast to Response, so any other object type throws ClassCastException.
                onComplete((Response) msg.obj);
                break;
            case FAILED:
                onError((Response) msg.obj);
                break;
        }
    }

    /**
     * API 호출 성공 시 사용자 정의 후처리 작업을 실행한다.
     * @param response 응답 결과를 통해 필요한정보를 전달 받을 수 있다.
     */
    public abstract void onComplete(Response response);

    /**
     * API 호출시 에러가 발생했을 때 사용자 정의 후처리 작업을 실행한다
     * @param response 응답 결과를 통해 필요한정보를 전달 받을 수 있다.
     */
    public abstract void onError(Response response);

}
