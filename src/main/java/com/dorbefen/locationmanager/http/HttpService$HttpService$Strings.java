package com.dorbefen.locationmanager.http;

/**
 * Stand-in for a string decoder that this package calls and that is not part of this source: it hands its text on unchanged.
 */
class HttpService$HttpService$Strings {
    static final String resolve(String str) {
        return str;
    }
}
