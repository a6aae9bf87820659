package com.selmemex.ats.util

/**
 * Used for handling consent string calculations and regulation consent check.
 */
class ConsentHandler(
    private var ccpaString: String?,
    private var purposeConsentString: String?,
    private var vendorConsentString: String?
) {
    /**
     * Checks if user has given consent through the vendor bit at position 96
     * and all of the first ten purposes.
     */
    fun hasConsent(gdprVendorString: String?, gdprPurposeString: String?): Boolean {
        if (gdprVendorString.isNullOrEmpty()
            || gdprPurposeString.isNullOrEmpty()
        ) {
            logW("Consent fast check string, requested by IAB standard is missing, consent is not present.")
            return false
        } else {
            // getOrNull returns null past the end and null.toString() is "null", so a vendor
            // string shorter than 97 characters never yields consent.
            val gdprVendorBitString = gdprVendorString.getOrNull(96).toString()
            // A purpose string shorter than ten characters becomes null, so the check below fails
            // instead of checking fewer purposes.
            val gdprPurposesString = gdprPurposeString.take(10).takeIf { it.length == 10 }

            if ((gdprVendorBitString == "1") && (gdprPurposesString?.all { it.toString() == "1" } == true)) {
                return true
            } else {
                logW("Consent is not given by user.")
                return false
            }
        }
    }

    /**
     * Checks if string corresponds to the one of type CCPA.
     */
    fun hasConsent(ccpaString: String?): Boolean {
        // Exactly four characters are accepted, for example "1YNN"; every other length, null or
        // empty means no consent.
        if (!ccpaString.isNullOrEmpty() && ccpaString.length == 4) {
            val ccpaSubString = ccpaString.substring(1)

            // Validation check for all values
            val ccpaSubStringChars = ccpaSubString.toCharArray()
            // Collects the last three characters that are listed in Constants.validCharacters; the
            // check below needs this count to equal that set's size.
            val validCharsList: MutableList<Char> = mutableListOf()
            for (char in ccpaSubStringChars) {
                if (Constants.validCharacters.contains(char)) {
                    validCharsList += char
                }
            }

            return if ((ccpaString[0].isDigit()) && (validCharsList.size == Constants.validCharacters.size)) {
                // Consent depends only on the third character: "1YNN" gives true and "1YYN" gives
                // false.
                ccpaString[2] == 'N'
            } else {
                logW("CCPA string contains invalid characters. Only valid characters are 'Y', 'N' and '-'. Passed string: $ccpaString")
                false
            }
        } else {
            logW("CCPA string in SharedPrefs is not 4 characters long, it is invalid.")
            return false
        }
    }

    /**
     *  Checks if CCPA String has changed for resume
     *  @param newCCPAString New ccpa string we are setting and checking
     *  @return boolean if consent has changed
     */
    fun didCCPAConsentChange(newCCPAString: String?): Boolean {
        val previousCCPAConsentValue = hasConsent(ccpaString)
        val newCCPAConsentValue = hasConsent(newCCPAString)
        // The old value must be read before this overwrite, or the new string would be compared
        // with itself and never report a change.
        ccpaString = newCCPAString

        // Only a flip of the consent result counts: going from "1YNN" to "1NNN" reports no change,
        // because both have 'N' third.
        return previousCCPAConsentValue != newCCPAConsentValue
    }

    /**
     *  Checks if GDPR purpose or vendor strings has changed for resume
     *  @param newVendorString New vendor string we are setting and checking
     *  @param newPurposeString New purpose string we are setting and checking
     *  @return boolean if consent has changed
     */
    fun didGDPRConsentChange(newVendorString: String?, newPurposeString: String?): Boolean {
        val previousGDPRConsentValue = hasConsent(vendorConsentString, purposeConsentString)
        val newGDPRConsentValue = hasConsent(newVendorString, newPurposeString)
        // Both stored strings are replaced only after the previous result has been read from them.
        vendorConsentString = newVendorString
        purposeConsentString = newPurposeString

        return previousGDPRConsentValue != newGDPRConsentValue
    }
}
