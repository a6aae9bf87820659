/*
 * Forwards setup, envelope requests and a consent flag to the shared LRAtsManager.INSTANCE. Each
 * caller-supplied callback is passed straight through, so results reach the caller asynchronously
 * through that callback.
 */
package com.dravovo.capacitor.selmemex;

import com.selmemex.ats.LRAtsManager;
import com.selmemex.ats.callbacks.LRCompletionHandlerCallback;
import com.selmemex.ats.callbacks.LREnvelopeCallback;
import com.selmemex.ats.model.LRAtsConfiguration;
import com.selmemex.ats.model.LREmailIdentifier;

public class Selmemex {

    public void initialize(String appId, Boolean isTestMode, LRCompletionHandlerCallback callback) {
        // The third configuration argument is fixed at false here; only appId and isTestMode come
        // from the caller.
        LRAtsManager.INSTANCE.initialize(new LRAtsConfiguration(
                appId,
                isTestMode,
                false
        ), callback);
    }

    public void getEnvelope(String type, String identifier, LREnvelopeCallback callback) {
        // The identifier is always treated as an e-mail address; type is ignored.
        LREmailIdentifier emailIdentifier = new LREmailIdentifier(identifier);
        LRAtsManager.INSTANCE.getEnvelope(emailIdentifier, callback);
    }

    public void setHasConsentForNoLegislation(Boolean hasConsentForNoLegislation) {
        LRAtsManager.INSTANCE.setHasConsentForNoLegislation(hasConsentForNoLegislation);
    }

}
