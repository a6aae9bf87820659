package com.selmemex.ats.callbacks

import com.selmemex.ats.LRError
import com.selmemex.ats.model.Envelope

/**
 * Told once with the envelope, or with null and the error that stopped it.
 */
interface LREnvelopeCallback {
    fun invoke(envelope: Envelope?, lrError: LRError?)
}
