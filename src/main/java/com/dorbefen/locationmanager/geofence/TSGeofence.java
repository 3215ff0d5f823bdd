/*
 * Holds a circular geofence in final fields: its centre, radius, which transitions to notify of,
 * loitering delay and optional JSON extras. Values are gathered in the nested Builder. build
 * checks the identifier and parses the extras string before it calls the private constructor. An
 * instance therefore only exists with a non-empty identifier and with extras that are either null
 * or a parsed JSONObject.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circular geofence and what it notifies of.
 */
public class TSGeofence {
    private final String identifier;
    private final float radius;
    private final double latitude;
    private final double longitude;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    private final JSONObject extras;

    /**
     * Takes extras that are already parsed, so a parse failure comes out of build as a
     * TSGeofence.Exception and not from here.
     */
    private TSGeofence(Builder builder, JSONObject extras) {
        identifier = builder.identifier;
        radius = builder.radius;
        latitude = builder.latitude;
        longitude = builder.longitude;
        notifyOnEntry = builder.notifyOnEntry;
        notifyOnExit = builder.notifyOnExit;
        notifyOnDwell = builder.notifyOnDwell;
        loiteringDelay = builder.loiteringDelay;
        this.extras = extras;
    }

    public String getIdentifier() { return identifier; }
    public float getRadius() { return radius; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public boolean getNotifyOnEntry() { return notifyOnEntry; }
    public boolean getNotifyOnExit() { return notifyOnExit; }
    public boolean getNotifyOnDwell() { return notifyOnDwell; }
    public int getLoiteringDelay() { return loiteringDelay; }
    /**
     * Returns the stored JSONObject itself, so changes a caller makes to it show in this geofence.
     */
    public JSONObject getExtras() { return extras; }

    /**
     * A geofence that can't be built.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    /**
     * Fields that are never set keep Java defaults: radius, latitude, longitude and loiteringDelay
     * are 0, the notify flags are false and extras is null.
     */
    public static class Builder {
        private String identifier;
        private float radius;
        private double latitude;
        private double longitude;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        private String extras;

        public Builder setIdentifier(String identifier) { this.identifier = identifier; return this; }
        public Builder setRadius(float radius) { this.radius = radius; return this; }
        public Builder setLatitude(double latitude) { this.latitude = latitude; return this; }
        public Builder setLongitude(double longitude) { this.longitude = longitude; return this; }
        public Builder setNotifyOnEntry(boolean notifyOnEntry) { this.notifyOnEntry = notifyOnEntry; return this; }
        public Builder setNotifyOnExit(boolean notifyOnExit) { this.notifyOnExit = notifyOnExit; return this; }
        public Builder setNotifyOnDwell(boolean notifyOnDwell) { this.notifyOnDwell = notifyOnDwell; return this; }
        public Builder setLoiteringDelay(int loiteringDelay) { this.loiteringDelay = loiteringDelay; return this; }
        public Builder setExtras(String extras) { this.extras = extras; return this; }

        /**
         * Exception here means TSGeofence.Exception, because the nested class shadows
         * java.lang.Exception inside TSGeofence.
         */
        public TSGeofence build() throws Exception {
            // An empty identifier is rejected as well as null. No other field is checked, so a
            // radius of 0 still builds.
            if (identifier == null || identifier.isEmpty()) {
                throw new Exception("A geofence needs an identifier");
            }
            try {
                // Null extras stay null. A string such as {"a":1} becomes a JSONObject, while
                // "[1]" or malformed text throws JSONException, which the catch below turns into
                // this class's Exception.
                return new TSGeofence(this, (extras != null) ? new JSONObject(extras) : null);
            } catch (JSONException e) {
                throw new Exception("Geofence extras are not a JSON object: " + e.getMessage());
            }
        }
    }
}
