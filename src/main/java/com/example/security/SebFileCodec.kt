/*
 * Turns raw .seb bytes into SebConfigData and checks publisher signatures. decodeSebBytes strips
 * an outer gzip, picks a path from the first four bytes, decrypts when needed, then maps the plist
 * dict to config fields with defaults. Every failure ends as SebDecodeResult.Error: a
 * DecodeFailure keeps its own message, and any other exception becomes MSG_BROKEN.
 * verifyPublisherSignature reads the raw fields that parseConfig kept, so it runs on the result of
 * a successful decode.
 */
package com.example.security

import com.example.model.ExamMode
import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.ByteArrayInputStream
import java.io.StringReader
import java.security.MessageDigest
import java.time.Instant
import java.time.OffsetDateTime
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Reads .seb files: optional gzip, then "plnd" (gzip plist),
 * "pswd" (RNCryptor v3, gzip plist) or a plain XML property list.
 */
object SebFileCodec {
    private const val MSG_NOT_SEB = "Bukan file .seb yang valid."
    private const val MSG_BROKEN = "File .seb rusak atau tidak dapat dibaca."
    private const val MSG_WRONG_PASSWORD = "Password salah atau file rusak."
    private const val MSG_NO_SERVER = "File .seb tidak memuat alamat server ujian."

    private class DecodeFailure(message: String) : Exception(message)

    fun decodeSebBytes(bytes: ByteArray, password: String?): SebDecodeResult = try {
        /**
         * 0x1f 0x8b is the gzip magic number; unwrapping first lets the prefix test see the inner
         * bytes.
         */
        val data = if (bytes.size >= 2 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()) gunzip(bytes) else bytes
        /**
         * ISO-8859-1 maps each byte to one char, so this is exactly the first four bytes; shorter
         * data matches no prefix.
         */
        val prefix = String(data, 0, minOf(4, data.size), Charsets.ISO_8859_1)
        val plist = when {
            prefix == "plnd" -> gunzip(data.copyOfRange(4, data.size))
            // An encrypted file without a password gives PasswordRequired, so the same bytes can
            // be decoded again once a password is supplied.
            prefix == "pswd" && password == null -> null
            prefix == "pswd" -> gunzip(decryptRnCryptorV3(data.copyOfRange(4, data.size), password!!))
            xmlStart(data) >= 0 -> data.copyOfRange(xmlStart(data), data.size)
            else -> throw DecodeFailure(MSG_NOT_SEB)
        }
        if (plist == null) SebDecodeResult.PasswordRequired else SebDecodeResult.Success(parseConfig(plist))
    } catch (e: DecodeFailure) {
        SebDecodeResult.Error(e.message ?: MSG_BROKEN)
    } catch (e: Exception) {
        SebDecodeResult.Error(MSG_BROKEN)
    }

    /**
     * Returns false when the signature is missing or sigAlg names anything other than RSA-SHA256;
     * an absent sigAlg is accepted. activeSpkiB64 is base64 SubjectPublicKeyInfo, the form
     * PemPublicKeyCodec.decode returns.
     */
    fun verifyPublisherSignature(seb: SebConfigData, activeSpkiB64: String): Boolean {
        val signature = seb.signature?.trim()
        if (signature.isNullOrEmpty()) return false
        val sigAlg = seb.sigAlg?.trim().orEmpty()
        if (sigAlg.isNotEmpty() && !sigAlg.equals("RSA-SHA256", ignoreCase = true)) return false
        return SecurityCrypto.verifyRsaSha256Signature(signaturePayload(seb), signature, activeSpkiB64)
    }

    /**
     * Built from the values exactly as the file stated them, before trimming or defaults. With
     * SSID lock off and no SSIDs or report URL, it ends in |false||.
     */
    internal fun signaturePayload(seb: SebConfigData): String =
        "SEB-V1|${seb.rawExamModeCode}|${seb.rawStartUrl}|${seb.rawSsidLock}|${seb.rawAllowedSsids}|${seb.rawReportApiUrl}"

    private fun gunzip(bytes: ByteArray): ByteArray =
        try {
            GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes() }
        } catch (e: Exception) {
            // Any gzip error, including a truncated stream, is reported as MSG_NOT_SEB.
            throw DecodeFailure(MSG_NOT_SEB)
        }

    /** Offset of "<?xml" or "<plist" after a UTF-8 BOM and white space, or -1. */
    private fun xmlStart(bytes: ByteArray): Int {
        var i = if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) 3 else 0
        while (i < bytes.size && bytes[i].toInt().toChar().isWhitespace()) i++
        val head = String(bytes, i, minOf(bytes.size - i, 6), Charsets.ISO_8859_1)
        return if (head.startsWith("<?xml") || head.startsWith("<plist")) i else -1
    }

    private fun decryptRnCryptorV3(data: ByteArray, password: String): ByteArray {
        // RNCryptor v3 layout: version byte 3, options byte 1, 8-byte encryption salt, 8-byte HMAC
        // salt and 16-byte IV (a 34-byte header), then ciphertext, then a 32-byte HMAC. The
        // minimum size of 82 bytes allows one 16-byte AES block.
        if (data.size < 34 + 16 + 32 || data[0] != 3.toByte() || data[1] != 1.toByte()) throw DecodeFailure(MSG_WRONG_PASSWORD)
        val encSalt = data.copyOfRange(2, 10)
        val hmacSalt = data.copyOfRange(10, 18)
        val iv = data.copyOfRange(18, 34)
        val signedEnd = data.size - 32
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(deriveKey(password, hmacSalt), "HmacSHA256")) }
        // The HMAC covers the header and ciphertext and is checked before decryption, so a wrong
        // password fails here, before any AES work.
        val expectedHmac = mac.doFinal(data.copyOfRange(0, signedEnd))
        if (!MessageDigest.isEqual(expectedHmac, data.copyOfRange(signedEnd, data.size))) throw DecodeFailure(MSG_WRONG_PASSWORD)
        return try {
            Cipher.getInstance("AES/CBC/PKCS5Padding").run {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(deriveKey(password, encSalt), "AES"), IvParameterSpec(iv))
                // The ciphertext spans offset 34 up to signedEnd; doFinal strips the PKCS5
                // padding.
                doFinal(data, 34, signedEnd - 34)
            }
        } catch (e: Exception) {
            throw DecodeFailure(MSG_WRONG_PASSWORD)
        }
    }

    private fun deriveKey(password: String, salt: ByteArray): ByteArray = try {
        // PBKDF2-HMAC-SHA1 with 10,000 iterations gives a 32-byte key; the AES key and the HMAC
        // key each come from their own salt.
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
    } catch (e: Exception) {
        throw DecodeFailure(MSG_WRONG_PASSWORD)
    }

    private fun parseConfig(plist: ByteArray): SebConfigData {
        val v = readPlistDict(plist)
        fun str(key: String) = (v[key] as? String)?.trim()?.takeIf { it.isNotEmpty() }
        // Strings must be exactly "true" or "false", and numbers count as true when nonzero; for
        // example, "yes" falls back to the default.
        fun bool(key: String, default: Boolean) = when (val x = v[key]) {
            is Boolean -> x
            is String -> x.trim().toBooleanStrictOrNull() ?: default
            is Number -> x.toLong() != 0L
            else -> default
        }
        // A real value such as 2.9 is truncated to 2; text that does not parse gives the default.
        fun int(key: String, default: Int) = when (val x = v[key]) {
            is Number -> x.toInt()
            is String -> x.trim().toIntOrNull() ?: default
            else -> default
        }

        // The untrimmed URL goes into the signature payload and the trimmed one into the config; a
        // blank URL stops decoding with MSG_NO_SERVER.
        val rawStartUrl = (v["startURL"] as? String).orEmpty()
        val startUrl = rawStartUrl.trim()
        if (startUrl.isEmpty()) throw DecodeFailure(MSG_NO_SERVER)
        // Kept as written; when the key is absent, the payload uses the code of the mode that
        // fromCode chose.
        val rawMode = v["examMode"] as? String
        val examMode = ExamMode.fromCode(rawMode)
        val ssidLock = bool("ssidLockEnabled", false)
        // Accepts an array or a comma-separated string; entries are joined untrimmed for the
        // payload and trimmed for the whitelist.
        val ssidEntries = when (val x = v["allowedSSIDs"]) {
            is List<*> -> x.map { it.toString() }
            is String -> x.split(',')
            else -> emptyList()
        }
        val rawReportUrl = v["reportApiUrl"] as? String
        // Plist dates and integers both arrive here as Long milliseconds; a string may hold digits
        // or an ISO-8601 date; anything else gives 0.
        val expiresAt = when (val x = v["expiresAt"]) {
            is Number -> x.toLong()
            is String -> x.trim().toLongOrNull() ?: runCatching { parseDate(x) }.getOrDefault(0L)
            else -> 0L
        }

        // sebFingerprint hashes the decompressed and, where needed, decrypted plist bytes, not the
        // file as stored.
        return SebConfigData(
            startUrl = startUrl,
            hashedQuitPasswordHex = str("hashedQuitPassword"),
            hashedEntryPasswordHex = str("hashedEntryPassword"),
            examTitle = str("examTitle"),
            institutionName = str("institutionName"),
            examMode = examMode,
            customUserAgent = str("browserUserAgent"),
            strictDomainLock = bool("strictDomainLock", true),
            ssidLockEnabled = ssidLock,
            allowedSsids = ssidEntries.map { it.trim() }.filter { it.isNotEmpty() },
            examDurationMinutes = int("examDurationMinutes", 0),
            antiScreenshotEnabled = bool("antiScreenshot", true),
            kioskLockTaskEnabled = bool("kioskLockTask", true),
            blockCopyPaste = bool("blockCopyPaste", true),
            blockBackButton = bool("blockBackButton", true),
            violationAlarmEnabled = bool("violationAlarm", true),
            maxViolationsBeforeLock = int("maxViolationsBeforeLock", 3),
            blockVirtualEnvironment = bool("blockVirtualEnvironment", false),
            blockScreenMirroring = bool("blockScreenMirroring", false),
            reportApiUrl = str("reportApiUrl"),
            reportApiToken = str("reportApiToken"),
            brandingApiUrl = str("brandingApiUrl"),
            issuerRole = str("issuerRole"),
            sigAlg = str("sigAlg"),
            signature = str("signature"),
            explicitExpiresAtMillis = expiresAt,
            sebFingerprint = SecurityCrypto.sha256Hex(plist),
            rawExamModeCode = rawMode ?: examMode.code,
            rawStartUrl = rawStartUrl,
            rawSsidLock = ssidLock,
            rawAllowedSsids = ssidEntries.joinToString(","),
            rawReportApiUrl = rawReportUrl ?: ""
        )
    }

    private fun parseDate(text: String): Long {
        val trimmed = text.trim()
        return try {
            // Instant.parse accepts UTC times ending in Z, and OffsetDateTime accepts offsets such
            // as +07:00; if both fail, the exception reaches the caller's runCatching.
            Instant.parse(trimmed)
        } catch (e: Exception) {
            OffsetDateTime.parse(trimmed).toInstant()
        }.toEpochMilli()
    }

    /** Values: String, Long (integers and dates), Double, Boolean, List<String>; other types are skipped. */
    private fun readPlistDict(plist: ByteArray): Map<String, Any> {
        val root = try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().run {
                // The plist DOCTYPE names an external DTD; it is never fetched.
                setEntityResolver { _, _ -> InputSource(StringReader("")) }
                parse(ByteArrayInputStream(plist)).documentElement
            }
        } catch (e: Exception) {
            throw DecodeFailure(MSG_NOT_SEB)
        }
        // The dict is either the root itself or the root's first dict child, which is usually
        // inside <plist>.
        val dict = if (root.tagName == "dict") root else root.childElements().firstOrNull { it.tagName == "dict" }
            ?: throw DecodeFailure(MSG_NOT_SEB)
        val values = HashMap<String, Any>()
        // Each value pairs with the key directly before it; the key is reset after use, so a value
        // with no key is skipped, and of two keys in a row only the second counts.
        var key: String? = null
        for (element in dict.childElements()) {
            if (element.tagName == "key") {
                key = element.textContent
                continue
            }
            val name = key ?: continue
            key = null
            // Unparsable numbers and other types, such as dict or data, give null and are not
            // stored; a repeated key keeps its last value.
            val value: Any? = when (element.tagName) {
                "string" -> element.textContent
                "integer" -> element.textContent.trim().toLongOrNull()
                "real" -> element.textContent.trim().toDoubleOrNull()
                "true" -> true
                "false" -> false
                "date" -> runCatching { parseDate(element.textContent) }.getOrNull()
                "array" -> element.childElements().map { it.textContent }
                else -> null
            }
            if (value != null) values[name] = value
        }
        return values
    }

    private fun Element.childElements(): List<Element> {
        val nodes = childNodes
        return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }
    }
}
