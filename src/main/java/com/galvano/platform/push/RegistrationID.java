/*
 * An immutable pair of push token and issuing service type. The type is sent to the server as
 * push_type.
 */
package com.galvano.platform.push;

/**
 * One push token and the service that issued it.
 */
public class RegistrationID {
    /**
     * The only type created in this package, both by the token receiver and as the default
     * push_type.
     */
    public static final String TYPE_FCM = "FCM";

    private final String type;
    private final String registrationID;

    public RegistrationID(String type, String registrationID) {
        this.type = type;
        this.registrationID = registrationID;
    }

    public String getType() {
        return type;
    }

    public String getRegistrationID() {
        return registrationID;
    }
}
