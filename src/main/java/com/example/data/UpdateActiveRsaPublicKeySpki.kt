/*
 * Saves the key as the custom SPKI key and resets the stored branding version to 0.
 */
package com.example.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.updateActiveRsaPublicKeySpki(cleanKey: String) {
    set(ExamConfigRepository.KEY_CUSTOM_RSA_PUBLIC_KEY_SPKI, cleanKey)
    set(ExamConfigRepository.KEY_BRANDING_VERSION, 0)
}
