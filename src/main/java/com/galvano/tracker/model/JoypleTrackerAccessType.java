/*
 * Access kinds sent to the tracker, each with a fixed numeric id.
 */
package com.galvano.tracker.model;

public enum JoypleTrackerAccessType {
    HEARTBEAT(1);

    private final int accessTypeID;

    JoypleTrackerAccessType(int accessTypeID) {
        this.accessTypeID = accessTypeID;
    }

    public int getAccessTypeID() {
        return accessTypeID;
    }
}
