package com.example.model

enum class ExamMode(val code: String, val label: String) {
    OFFLINE_LAN("OFFLINE_LAN", "Offline / LAN Sekolah"),
    ONLINE_REMOTE("ONLINE_REMOTE", "Online (Izin Lomba / Khusus)");

    companion object {
        fun fromCode(code: String?): ExamMode {
            // Input is trimmed and upper-cased first, so " lan_school " still maps to OFFLINE_LAN,
            // and null never throws.
            return when(code?.trim()?.uppercase()) {
                "OFFLINE_LAN" -> OFFLINE_LAN
                "ONLINE_REMOTE" -> ONLINE_REMOTE
                "LAN_SCHOOL" -> OFFLINE_LAN // Alternate code for OFFLINE_LAN
                else -> OFFLINE_LAN // Unknown or missing codes fall back to OFFLINE_LAN
            }
        }
    }
}
