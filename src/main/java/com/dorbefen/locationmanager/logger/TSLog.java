/*
 * Supplies the library's single slf4j logger, named "locationmanager", and string helpers that
 * prefix a message with a tag such as "[warn]" or draw it in a box. The helpers only build text;
 * callers pass it to the logger themselves.
 */
package com.dorbefen.locationmanager.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's log: one slf4j logger and the marks that its messages carry.
 */
public class TSLog {
    public static final Logger logger = LoggerFactory.getLogger("locationmanager");

    private static final String LINE = "+----------------------------------------";

    public static String header(String msg) {
        // header("x") gives a newline, the rule line, "| x", the rule line and a trailing newline.
        // boxRow adds body rows in the same style.
        return "\n" + LINE + "\n| " + msg + "\n" + LINE + "\n";
    }
    public static String boxRow(String msg) { return "| " + msg + "\n"; }
    public static String on(String msg) { return "[on] " + msg; }
    public static String off(String msg) { return "[off] " + msg; }
    public static String ok(String msg) { return "[ok] " + msg; }
    public static String info(String msg) { return "[info] " + msg; }
    public static String warn(String msg) { return "[warn] " + msg; }
    public static String error(String msg) { return "[error] " + msg; }
}
