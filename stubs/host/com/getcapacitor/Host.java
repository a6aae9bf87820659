package com.getcapacitor;

import com.dravovo.capacitor.selmemex.SelmemexPlugin;
import com.selmemex.ats.LRAtsInitProvider;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for Capacitor's Android runtime, doing the host's part and no more: under Robolectric
 * (Android's host here) the app process starts, and with it the SDK's initializer provider; the
 * host creates SelmemexPlugin, hands it each call given on the command line as a method name and
 * its JSON options, prints what the call resolves or rejects with, and waits for each to settle.
 * Run through ./start.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

    public static void main(String[] args) {
        // Robolectric loads this class anew in its sandbox: the calls reach it as a property.
        System.setProperty("host.calls", String.join("\n", args));
        Result result = new JUnitCore().run(Host.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(LRAtsInitProvider.class);
        Plugin plugin = new SelmemexPlugin();
        String[] args = System.getProperty("host.calls").split("\n");
        for (int i = 0; i + 1 < args.length; i += 2) {
            Method method = plugin.getClass().getMethod(args[i], PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new IllegalArgumentException(args[i] + " is not a plug-in method");
            }
            PluginCall call = new PluginCall(new JSObject(args[i + 1]));
            method.invoke(plugin, call);
            if (!call.await(60)) {
                System.out.println(args[i] + " -> still pending after 60 s");
            } else if (call.getError() != null) {
                System.out.println(args[i] + " -> rejected: " + call.getError());
            } else {
                System.out.println(args[i] + " -> resolved: " + call.getResult());
            }
        }
    }
}
