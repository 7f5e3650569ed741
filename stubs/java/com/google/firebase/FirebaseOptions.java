/*
 * Stand-in for Firebase's options, beside the FirebaseApp stand-in (the real messaging library
 * issues tokens only from Firebase's servers): the sender id and app id.
 */
package com.google.firebase;

public final class FirebaseOptions {
    private final String gcmSenderId;

    private FirebaseOptions(Builder builder) {
        gcmSenderId = builder.gcmSenderId;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public static final class Builder {
        private String gcmSenderId;
        private String applicationId;

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        /**
         * Nothing is checked here; Firebase's build throws when the application id is unset.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
