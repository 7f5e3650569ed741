/*
 * Holds the tracker's single log kind, DW, with the integer id 1 that getLogID returns.
 */
package com.galvano.tracker.model;

/** Log ids of the tracker server; only DW records are sent. */
public enum JoypleTrackerLogID {
    DW(1);

    private final int logID;

    JoypleTrackerLogID(int logID) {
        this.logID = logID;
    }

    public int getLogID() {
        return logID;
    }
}
