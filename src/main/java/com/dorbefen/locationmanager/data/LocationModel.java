/*
 * Wraps one stored location record, holding its id, uuid, timestamp and parsed JSON payload, and
 * passes unlock and destroy on to its dao.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationModel {

    private LocationDAO dao = null;
    public Integer id = null;
    public Object json = null;
    public boolean destroyed = false;

    private String uuid;
    private String timestamp;

    public LocationModel(LocationDAO dao, Integer id, String uuid, String timestamp, String value) {
        this.dao = dao;
        this.id = id;
        this.uuid = uuid;
        this.timestamp = timestamp;

        // JSON.
        try {
            // The first character picks the parser: '{' gives a JSONObject and '[' a JSONArray,
            // while anything else throws a JSONException that is logged below and leaves json
            // null; an empty value throws StringIndexOutOfBoundsException, which this catch does
            // not take.
            char ch = value.charAt(0);
            if (ch == '{') {
                this.json = new JSONObject(value);
            } else if (ch == '[') {
                this.json = new JSONArray(value);
            } else {
                throw new JSONException(LocationModel$LocationDAO.destroy(LocationModel$LocationModel.unlock("")));
            }
        } catch (JSONException e) {
            // The log message is run through unlock first and destroy second.
            TSLog.logger.error(TSLog.error(LocationModel$LocationDAO.destroy(LocationModel$LocationModel.unlock(""))
                    + e.getMessage()));
            e.printStackTrace();
        }
    }

    public Integer getId() { return id; }
    public Object getJson() { return json; }
    public String getTimestamp() { return timestamp; }

    public Boolean unlock() { return dao.unlock(this); }
    public Boolean destroy() {
        // The flag is set before the dao call, so it stays true even if the dao returns false or
        // throws.
        destroyed = true;
        return dao.destroy(this);
    }
    public String getUUID() {return uuid; }
}
