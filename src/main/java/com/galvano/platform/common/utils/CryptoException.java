/*
 * A checked exception carrying only a message.
 */
package com.galvano.platform.common.utils;

/**
 * Raised by CryptoUtil when its input cannot be encrypted or decrypted.
 */
public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }
}
