package com.dorbefen.locationmanager.http;

/**
 * Stand-in for a string decoder that the first commit calls and does not hold: it hands its text on unchanged.
 */
class HttpService$HttpService$Strings {
    static final String resolve(String str) {
        return str;
    }
}
