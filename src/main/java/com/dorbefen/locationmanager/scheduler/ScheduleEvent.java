package com.dorbefen.locationmanager.scheduler;

import org.json.JSONObject;

/**
 * Posted on EventBus when the schedule turns tracking on or off.
 */
public class ScheduleEvent {
    private final boolean enabled;
    private final JSONObject state;

    public ScheduleEvent(boolean enabled, JSONObject state) {
        this.enabled = enabled;
        this.state = state;
    }

    public boolean isEnabled() { return enabled; }
    public JSONObject getState() { return state; }
}
