/*
 * Two constants naming which account request an event callback reports on.
 */
package com.galvano.platform.common;

/**
 * The account request a GalvanoEventReceiver is answered for.
 */
public enum GalvanoEvent {
    MERGE_ACCOUNT,
    VERITY_ACCOUNT
}
