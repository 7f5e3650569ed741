/*
 * Only EMAIL_REGISTER exists; Joyple.managementEmailAccount routes it to
 * Profile.requestEnrollAccount.
 */
package com.galvano.platform.account.core;

/** Email-account operations of Joyple.managementEmailAccount. */
public enum EmailOperationType {
    EMAIL_REGISTER
}
