package com.selmemex.ats.util

object Constants {
    /** The characters allowed after the version digit of a CCPA string. */
    val validCharacters = setOf('Y', 'N', '-')

    /** One setting, the system property selmemex.baseUrl, points every endpoint at another server. */
    private val baseUrl: String? get() = System.getProperty("selmemex.baseUrl")

    val filtersUrl: String get() = baseUrl ?: "https://filters.example/"

    val configurationUrl: String get() = (baseUrl ?: "https://config.example/") + "config/"

    val envelopeUrl: String get() = (baseUrl ?: "https://envelope.example/") + "envelope"
}
