/*
 * Holds an HTTP status code and response body, reports whether the status counts as success, and
 * can express all three as a JSON object.
 */
package com.dorbefen.locationmanager.http;

import com.dorbefen.locationmanager.logger.TSLog;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {
    public int status;
    /**
     * Defaults to empty so a null body passed to the constructor still leaves a non-null string.
     */
    public String responseText = "";

    public HttpResponse(int status, String responseText) {
        this.status = status;
        if (responseText != null) {
            this.responseText = responseText;
        }
    }

    public String getResponseText() {
        return this.responseText;
    }
    public int getStatus() {
        return this.status;
    }
    /**
     * Only 200, 201 and 204 count as success; other 2xx codes such as 202 return false.
     */
    public Boolean isSuccess() {
        return (
                (this.status == HttpURLConnection.HTTP_OK)
                        || (this.status == HttpURLConnection.HTTP_CREATED)
                        || (this.status == HttpURLConnection.HTTP_NO_CONTENT)
        );
    }

    /**
     * Each key name is decode applied to the result of HttpService$HttpService$Strings.resolve. If
     * put throws, the error is logged and the object is returned holding whatever keys were
     * already added.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(
                    HttpResponse$HttpService.decode(HttpService$HttpService$Strings.resolve("")),
                    status
            );
            json.put(
                    HttpResponse$HttpService.decode(HttpService$HttpService$Strings.resolve("")),
                    responseText
            );
            json.put(
                    HttpResponse$HttpService.decode(HttpService$HttpService$Strings.resolve("")),
                    isSuccess()
            );
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        return json;
    }
}
