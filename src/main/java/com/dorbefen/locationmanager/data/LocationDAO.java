/*
 * Declares what a store of recorded locations offers: saving a location or raw JSON, reading all
 * records or a locked batch, unlocking, deleting, counting, pruning with a day count, and
 * clearing.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.location.TSLocation;

import java.util.List;

import org.json.JSONObject;

/**
 * The store of recorded locations.
 */
public interface LocationDAO {
    List<LocationModel> all();
    List<LocationModel> allWithLocking(Integer limit);
    LocationModel first();
    String persist(JSONObject json);
    boolean persist(TSLocation location);
    boolean unlock();
    boolean unlock(LocationModel record);
    boolean unlock(List<LocationModel> locations);
    boolean destroy(LocationModel model);
    void destroyAll(List<LocationModel> locations);
    int count();
    void prune(int expirationDays);
    boolean clear();
    void close();
}
