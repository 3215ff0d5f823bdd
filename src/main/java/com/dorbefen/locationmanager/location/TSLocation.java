/*
 * Wraps an android Location with a random uuid made once per instance. renderJson turns it into
 * JSON holding the uuid, a UTC timestamp and a coords object with latitude, longitude and
 * accuracy.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

import com.dorbefen.locationmanager.adapter.TSConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorded location: an android.location.Location with its uuid and timestamp.
 */
public class TSLocation {
    private final Location location;
    /**
     * The uuid is made at construction, so two wrappers of the same Location get different uuids.
     */
    private final String uuid = UUID.randomUUID().toString();

    public TSLocation(Location location) {
        this.location = location;
    }

    public String getUUID() { return uuid; }

    /**
     * @return the location's time, ISO 8601 in UTC
     */
    public String getTimestamp() {
        // The literal 'Z' is only correct because the next line sets the zone to UTC. For example,
        // a time of 0 ms formats as 1970-01-01T00:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(location.getTime()));
    }

    /**
     * config is not read, so the result is the same for any TSConfig.
     */
    public JSONObject renderJson(TSConfig config) throws JSONException {
        JSONObject coords = new JSONObject()
                .put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude())
                .put("accuracy", location.getAccuracy());
        return new JSONObject()
                .put("uuid", uuid)
                .put("timestamp", getTimestamp())
                .put("coords", coords);
    }
}
