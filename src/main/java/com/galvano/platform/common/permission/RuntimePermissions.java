/*
 * Normalizes a permission name and pairs it with a request code and a mutable status.
 * getRuntimePermissions builds the full name, matches its last dot-separated part against the
 * Permission constants, and falls back to OTHERS, so every permission outside the three named ones
 * shares request code 1.
 */
package com.galvano.platform.common.permission;

/**
 * One requested Android permission and its status. Accepts the short ("CAMERA") or full
 * ("android.permission.CAMERA") name.
 */
public class RuntimePermissions {
    private static final String PERMISSION_PREFIX = "android.permission.";

    /** Permissions with their own request code; every other one is OTHERS. */
    public enum Permission {
        OTHERS(1),
        WRITE_EXTERNAL_STORAGE(2),
        READ_EXTERNAL_STORAGE(3),
        READ_PHONE_STATE(4);

        private final int requestCode;

        Permission(int requestCode) {
            this.requestCode = requestCode;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }

    private final String permissionName;
    private final Permission permission;
    private PermissionStatus status = PermissionStatus.NONE;

    private RuntimePermissions(String permissionName, Permission permission) {
        this.permissionName = permissionName;
        this.permission = permission;
    }

    public static RuntimePermissions getRuntimePermissions(String name) {
        // Any dot marks a full name that is kept as is; "CAMERA" becomes
        // "android.permission.CAMERA".
        String fullName = name.contains(".") ? name : PERMISSION_PREFIX + name;
        // Example: "android.permission.READ_PHONE_STATE" gives "READ_PHONE_STATE", which matches
        // request code 4; "CAMERA" matches nothing and stays OTHERS.
        String simpleName = fullName.substring(fullName.lastIndexOf('.') + 1);
        Permission permission = Permission.OTHERS;
        for (Permission p : Permission.values()) {
            if (p != Permission.OTHERS && p.name().equals(simpleName)) permission = p;
        }
        return new RuntimePermissions(fullName, permission);
    }

    public String getPermissionName() {
        return permissionName;
    }

    public String getSimplePermissionName() {
        return permissionName.substring(permissionName.lastIndexOf('.') + 1);
    }

    public Permission getPermission() {
        return permission;
    }

    public void setPermissionStatus(PermissionStatus status) {
        this.status = status;
    }

    public PermissionStatus getStatus() {
        return status;
    }

    public int getRequestCode() {
        return permission.getRequestCode();
    }
}
