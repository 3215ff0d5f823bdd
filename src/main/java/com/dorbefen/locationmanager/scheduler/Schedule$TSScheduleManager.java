package com.dorbefen.locationmanager.scheduler;

/**
 * Stand-in for a string decoder that the first commit calls and does not hold: it hands its text on unchanged.
 */
class Schedule$TSScheduleManager {
    static final String decodeString(String str) {
        return str;
    }
}
