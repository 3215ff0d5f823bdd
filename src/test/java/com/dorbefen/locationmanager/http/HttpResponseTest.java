/*
 * Checks HttpResponse's success rule and its handling of a null body.
 */
package com.dorbefen.locationmanager.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpResponseTest {
    @Test
    public void successIsOnly200201And204() {
        // Only these three statuses count as success; 202, a redirect, a client error and a server
        // error do not.
        for (int status : new int[] { 200, 201, 204 }) {
            assertTrue(status + "", new HttpResponse(status, "ok").isSuccess());
        }
        for (int status : new int[] { 202, 301, 404, 500 }) {
            assertFalse(status + "", new HttpResponse(status, "no").isSuccess());
        }
    }

    @Test
    public void noTextIsEmptyText() {
        // Null response text comes back as an empty string, and the status is kept.
        HttpResponse response = new HttpResponse(500, null);
        assertEquals(500, response.getStatus());
        assertEquals("", response.getResponseText());
    }
}
