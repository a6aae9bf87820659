package com.selmemex.ats

/**
 * An SDK error; its text is what the caller shows.
 */
class LRError(val message: String) {
    override fun toString(): String = message
}
