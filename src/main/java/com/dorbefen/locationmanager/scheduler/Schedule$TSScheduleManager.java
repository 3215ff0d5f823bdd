package com.dorbefen.locationmanager.scheduler;

/**
 * Stand-in for a string decoder that this package calls and that is not part of this source: it hands its text on unchanged.
 */
class Schedule$TSScheduleManager {
    static final String decodeString(String str) {
        return str;
    }
}
