package com.galvano.platform.common.permission;

/**
 * Implemented by whoever starts a permission request. One call delivers the status, the
 * per-permission results and any error detail.
 */
public interface IPermissionCallback {
    /**
     * android dangerous permissions 요청 결과 callback
     * @param status : 허용여부 상태값
     * @param result : 요청 할 권한 리스트
     * @param permissionExceptionHandler : android dangerous permissions 요청시
     *                                   예외처리에 필요한 Exception 정보 설정 객체
     */
    void callback(final PermissionStatus status,
                  final RuntimePermissions[] result,
                  final JoyplePermissionException permissionExceptionHandler);
}
