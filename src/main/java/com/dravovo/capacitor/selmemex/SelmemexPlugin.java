/*
 * Capacitor bridge that reads arguments from each JavaScript call, delegates to one Selmemex
 * instance and settles the call. initialize and getEnvelope settle only inside their library
 * callbacks, so the JavaScript promise stays pending until the library answers.
 * setHasConsentForNoLegislation resolves as soon as the setter returns. Failures become rejections
 * carrying the error's string form.
 */
package com.dravovo.capacitor.selmemex;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.selmemex.ats.LRError;
import com.selmemex.ats.callbacks.LRCompletionHandlerCallback;
import com.selmemex.ats.callbacks.LREnvelopeCallback;
import com.selmemex.ats.model.Envelope;

/**
 * JavaScript reaches these methods through the plugin name Selmemex; each method settles its call
 * with resolve or reject.
 */
@CapacitorPlugin(name = "Selmemex")
public class SelmemexPlugin extends Plugin {

    private Selmemex implementation = new Selmemex();

    @PluginMethod
    public void initialize(PluginCall call) {
        String appId = call.getString("appId");
        // An absent isTestMode defaults to false, so test mode stays off unless JavaScript passes
        // true.
        Boolean isTestMode = call.getBoolean("isTestMode", false);
        implementation.initialize(appId, isTestMode, new LRCompletionHandlerCallback() {
            @Override
            public void invoke(boolean success, LRError lrError) {
                if (success) {
                    call.resolve();
                } else {
                    call.reject(lrError.toString());
                }
            }
        });
    }

    @PluginMethod
    public void getEnvelope(PluginCall call) {
        String type = call.getString("type");
        String identifier = call.getString("identifier");
        implementation.getEnvelope(type, identifier, new LREnvelopeCallback() {
            @Override
            public void invoke(Envelope envelope, LRError lrError) {
                // A non-null envelope counts as success whatever lrError holds, and JavaScript
                // receives an object with one key, for example { envelope: value }.
                if(envelope != null) {
                    JSObject envelopeResponse = new JSObject();
                    envelopeResponse.put("envelope", envelope.getEnvelope());
                    call.resolve(envelopeResponse);
                } else {
                    call.reject(lrError.toString());
                }
            }
        });
    }

    @PluginMethod
    public void setHasConsentForNoLegislation(PluginCall call) {
        // A missing flag becomes false, so the setter still runs and receives false instead of
        // being skipped.
        Boolean hasConsentForNoLegislation = call.getBoolean("hasConsentForNoLegislation", false);
        implementation.setHasConsentForNoLegislation(hasConsentForNoLegislation);
        call.resolve();
    }

}
