/*
 * Unchecked failure, thrown by JoypleObject.cast when a model cannot be rebuilt as another class.
 */
package com.galvano.platform.account.exception;

public class JoypleRuntimeException extends RuntimeException {
    public JoypleRuntimeException(String message) {
        super(message);
    }
}
