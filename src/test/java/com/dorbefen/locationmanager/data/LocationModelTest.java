/*
 * Checks that LocationModel parses its stored JSON string into a JSONObject or a JSONArray, and
 * that unlock and destroy pass the model to its LocationDAO. The DAO is a dynamic proxy that
 * records each call as "method:uuid" and answers true.
 */
package com.dorbefen.locationmanager.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationModelTest {
    private final List<String> calls = new ArrayList<>();
    private final LocationDAO dao = (LocationDAO) Proxy.newProxyInstance(LocationDAO.class.getClassLoader(),
            new Class<?>[] { LocationDAO.class }, (proxy, method, args) -> {
                // Takes the first argument as a LocationModel, which holds for the unlock and
                // destroy calls these tests make.
                calls.add(method.getName() + ":" + ((LocationModel) args[0]).getUUID());
                return true;
            });

    @Test
    public void parsesItsJsonAndGoesThroughItsDao() throws Exception {
        LocationModel object = new LocationModel(dao, 1, "u1", "2026-01-01T00:00:00.000Z", "{\"uuid\":\"u1\"}");
        assertEquals("u1", ((JSONObject) object.getJson()).getString("uuid"));

        LocationModel array = new LocationModel(dao, 2, "u2", "2026-01-01T00:00:00.000Z", "[1,2]");
        assertEquals(2, ((JSONArray) array.getJson()).length());

        assertTrue(object.unlock());
        assertTrue(array.destroy());
        // destroy also sets the model's public destroyed field.
        assertTrue(array.destroyed);
        // Calls are recorded in order, one per model operation, each with that model's uuid.
        assertEquals(List.of("unlock:u1", "destroy:u2"), calls);
    }

    @Test
    public void aValueThatIsNeitherObjectNorArrayLeavesNoJson() {
        // A bare number parses as neither an object nor an array, so getJson gives null instead of
        // throwing.
        assertNull(new LocationModel(dao, 3, "u3", "2026-01-01T00:00:00.000Z", "42").getJson());
    }
}
