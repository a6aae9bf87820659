package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Capacitor's runtime: one JavaScript call with its options. It keeps what resolve or
 * reject settles it with, for the host to read once the call has settled.
 */
public class PluginCall {

    private final JSObject data;
    private final CountDownLatch settled = new CountDownLatch(1);
    private JSObject result;
    private String error;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        return data.has(name) ? data.optString(name) : null;
    }

    public Boolean getBoolean(String name) {
        return data.opt(name) instanceof Boolean ? data.optBoolean(name) : null;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Boolean value = getBoolean(name);
        return value != null ? value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        this.result = result;
        settled.countDown();
    }

    public void reject(String message) {
        this.error = message;
        settled.countDown();
    }

    /** Waits for the call to settle; false when it has not within the time given. */
    public boolean await(long seconds) throws InterruptedException {
        return settled.await(seconds, TimeUnit.SECONDS);
    }

    public JSObject getResult() {
        return result;
    }

    public String getError() {
        return error;
    }
}
