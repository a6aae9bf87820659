package com.selmemex.ats.callbacks

import com.selmemex.ats.LRError

/**
 * Told once whether the SDK finished its work; lrError says why when it did not.
 */
interface LRCompletionHandlerCallback {
    fun invoke(success: Boolean, lrError: LRError?)
}
