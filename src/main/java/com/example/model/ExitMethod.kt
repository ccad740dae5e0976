/*
 * Names the ways an exam session can be left, each with a stored code and a log label.
 */
package com.example.model

enum class ExitMethod(val code: String, val logLabel: String) {
    PASSWORD("PASSWORD", "keluar dengan sandi"),
    REBOOT("REBOOT", "keluar dengan reboot"),
    FORCE_CLOSE("FORCE_CLOSE", "keluar paksa");

    companion object {
        fun fromCode(code: String?): ExitMethod {
            // Matching is exact, so a null code, an unknown code or a differently cased code
            // yields PASSWORD.
            return entries.find { it.code == code } ?: PASSWORD
        }
    }
}
