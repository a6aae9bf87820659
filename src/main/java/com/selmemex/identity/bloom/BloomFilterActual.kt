package com.selmemex.identity.bloom

import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlin.math.ceil
import kotlin.math.ln

/**
 * A salted bloom filter over its downloaded bytes, where bit i is bit (i % 8) of byte i / 8. It was
 * sized for inputSize entries at the given accuracy (1 - the false-positive rate), which fixes its
 * bit count and hash count. Hash j of a value is (h1 + j * h2) mod bitCount, h1 and h2 being the
 * first two longs of SHA-256(salt + value).
 */
class BloomFilterActual(
    private val bytes: ByteArray,
    private val salt: String,
    inputSize: Int,
    accuracy: Double
) {
    private val bitCount = ceil(-inputSize * ln(1 - accuracy) / (ln(2.0) * ln(2.0))).toLong()
    private val hashCount = maxOf(1, Math.round(bitCount.toDouble() / inputSize * ln(2.0)).toInt())

    fun exists(value: String): Boolean {
        // A filter whose sizes are unknown, or larger than its bytes, holds nothing.
        if (bitCount <= 0 || bitCount > bytes.size * 8L) return false
        val digest = ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest((salt + value).toByteArray()))
        val h1 = digest.long
        val h2 = digest.long
        return (0 until hashCount).all { j ->
            val bit = Math.floorMod(h1 + j * h2, bitCount)
            (bytes[(bit / 8).toInt()].toInt() shr (bit % 8).toInt()) and 1 == 1
        }
    }
}
