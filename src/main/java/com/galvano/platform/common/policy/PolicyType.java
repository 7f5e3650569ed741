/*
 * Constant names must stay equal to the server's "type" strings.
 */
package com.galvano.platform.common.policy;

/**
 * Kinds of policy; the server's "type" strings are these names.
 */
public enum PolicyType {
    PRIVACY,
    SERVICE,
    SERVICE_AD,
    NIGHT_PUSH
}
