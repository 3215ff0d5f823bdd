package com.dorbefen.locationmanager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.rules.ExternalResource;

/**
 * Catches what the library's log prints (slf4j-simple writes to System.err) while a test runs.
 */
public class LogCapture extends ExternalResource {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream saved;

    @Override
    protected void before() {
        saved = System.err;
        System.setErr(new PrintStream(out, true));
    }

    @Override
    protected void after() {
        System.setErr(saved);
    }

    public String text() {
        return out.toString();
    }
}
