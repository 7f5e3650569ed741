/*
 * NONE is the status every new RuntimePermissions starts with; the others are set through
 * setPermissionStatus.
 */
package com.galvano.platform.common.permission;

/**
 * The state of a permission request, a permission, the detail view or the snackbar; its name()
 * goes to Unity.
 */
public enum PermissionStatus {
    NONE,
    NOT_OPEND,
    PERMISSION_NOT_EXIST,
    USER_ALLOWED,
    USER_DENIED,
    USER_DENIED_DONT_ASK,
    DETAIL_NOT_OPEN,
    DETAIL_VIEW_CLOSE,
    SNACKBAR_NOT_OPEN,
    SNACKBAR_DISMISSED,
    SNACKBAR_DETAIL
}
