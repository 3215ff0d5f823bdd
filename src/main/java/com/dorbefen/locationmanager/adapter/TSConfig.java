/*
 * Reads and writes the library's settings as one JSON object stored as a string in
 * SharedPreferences. Every getter parses the stored string again through toJson and falls back to
 * its default when a key is absent or not of the asked type. Every setter reads the whole object,
 * changes one key and writes the whole object back, so values written elsewhere between calls are
 * seen.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's settings: one JSON object kept in the SharedPreferences "TSConfig" under the key "config".
 * The host app writes it there; each instance reads it afresh.
 */
public class TSConfig {
    public static final String PREFERENCES_NAME = "TSConfig";
    public static final String PREFERENCES_KEY = "config";

    private final SharedPreferences preferences;

    private TSConfig(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static TSConfig getInstance(Context context) {
        return new TSConfig(context.getApplicationContext());
    }

    public JSONObject toJson() {
        try {
            // An absent key parses as "{}", an empty object, and a stored string that is not a
            // JSON object also yields an empty object, so callers never get null.
            return new JSONObject(preferences.getString(PREFERENCES_KEY, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void save(JSONObject json) {
        // apply updates the in-memory preferences at once and writes to disk later, so a toJson
        // that follows in the same process already sees the new value.
        preferences.edit().putString(PREFERENCES_KEY, json.toString()).apply();
    }

    public Boolean getEnabled() { return toJson().optBoolean("enabled", false); }
    public Boolean getStopOnTerminate() { return toJson().optBoolean("stopOnTerminate", true); }
    public Boolean getStartOnBoot() { return toJson().optBoolean("startOnBoot", false); }
    public Boolean getSchedulerEnabled() { return toJson().optBoolean("schedulerEnabled", false); }
    public long getActivityRecognitionInterval() { return toJson().optLong("activityRecognitionInterval", 10000); }
    public String getLocationsOrderDirection() { return toJson().optString("locationsOrderDirection", "ASC"); }
    public int getMaxRecordsToPersist() { return toJson().optInt("maxRecordsToPersist", -1); }

    /**
     * @return the daily windows of the schedule, each "HH:mm-HH:mm"
     */
    public List<String> getSchedule() {
        List<String> windows = new ArrayList<String>();
        JSONArray schedule = toJson().optJSONArray("schedule");
        // A missing or non-array "schedule" gives an empty list. The strings are not checked for
        // the "HH:mm-HH:mm" form here; TSScheduleManager parses them.
        for (int i = 0; schedule != null && i < schedule.length(); i++) {
            windows.add(schedule.optString(i));
        }
        return windows;
    }

    public void setEnabled(Boolean enabled) {
        JSONObject json = toJson();
        try {
            // A null argument removes the key, after which getEnabled reads false.
            json.put("enabled", enabled);
        } catch (JSONException e) {
            return;
        }
        save(json);
    }

    public void setPluginForEvent(int type, String event) {
        JSONObject json = toJson();
        try {
            JSONObject plugins = json.optJSONObject("plugins");
            // Creates the "plugins" object on first use and stores the type under the event name,
            // replacing any earlier type for that event. For example, setPluginForEvent(2,
            // "location") followed by getPluginForEvent("location") gives 2.
            json.put("plugins", (plugins != null ? plugins : new JSONObject()).put(event, type));
        } catch (JSONException e) {
            return;
        }
        save(json);
    }

    public int getPluginForEvent(String event) {
        JSONObject plugins = toJson().optJSONObject("plugins");
        // Returns 0 when either the "plugins" object or the event is missing.
        return (plugins != null) ? plugins.optInt(event, 0) : 0;
    }
}
