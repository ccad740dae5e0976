package com.example.security

import com.example.model.ExamMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.time.Instant
import java.util.Base64
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class SebFileCodecTest {
    private val url = "http://10.0.0.5/exam"

    private fun plist(values: Map<String, Any>) = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" ")
        append("\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\"><dict>\n")
        values.forEach { (k, v) ->
            append("<key>$k</key>")
            append(when (v) {
                is Boolean -> if (v) "<true/>" else "<false/>"
                is Number -> "<integer>$v</integer>"
                is Instant -> "<date>$v</date>"
                is List<*> -> v.joinToString("", "<array>", "</array>") { "<string>$it</string>" }
                else -> "<string>$v</string>"
            })
            append('\n')
        }
        append("</dict></plist>\n")
    }.toByteArray()

    private fun gzip(bytes: ByteArray) = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(bytes) } }.toByteArray()

    private fun key(password: String, salt: ByteArray) = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    private fun pswd(xml: ByteArray, password: String): ByteArray {
        val encSalt = ByteArray(8) { 1 }
        val hmacSalt = ByteArray(8) { 2 }
        val iv = ByteArray(16) { 3 }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key(password, encSalt), "AES"), IvParameterSpec(iv)) }
        val body = byteArrayOf(3, 1) + encSalt + hmacSalt + iv + cipher.doFinal(gzip(xml))
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key(password, hmacSalt), "HmacSHA256")) }
        return "pswd".toByteArray() + body + mac.doFinal(body)
    }

    private fun sign(keys: KeyPair, payload: String) = Signature.getInstance("SHA256withRSA").run {
        initSign(keys.private); update(payload.toByteArray()); Base64.getEncoder().encodeToString(sign())
    }

    private fun decode(bytes: ByteArray, password: String? = null) = SebFileCodec.decodeSebBytes(bytes, password)

    private fun data(bytes: ByteArray, password: String? = null) = (decode(bytes, password) as SebDecodeResult.Success).data

    private fun sha256Hex(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun plainPlndAndGzippedFilesDecodeWithStableFingerprint() {
        val xml = plist(mapOf("startURL" to url))
        assertEquals(sha256Hex(xml), data("\uFEFF \n".toByteArray() + xml).sebFingerprint)
        val plnd = "plnd".toByteArray() + gzip(xml)
        assertEquals(sha256Hex(xml), data(plnd).sebFingerprint)
        assertEquals(sha256Hex(xml), data(gzip(plnd)).sebFingerprint)
    }

    @Test
    fun passwordProtectedFile() {
        val xml = plist(mapOf("startURL" to url))
        val file = pswd(xml, "kunci")
        assertEquals(sha256Hex(xml), data(file, "kunci").sebFingerprint)
        assertEquals(SebDecodeResult.PasswordRequired, decode(file))
        assertEquals(SebDecodeResult.Error("Password salah atau file rusak."), decode(file, "salah"))
    }

    @Test
    fun invalidFilesGiveErrors() {
        assertEquals(SebDecodeResult.Error("Bukan file .seb yang valid."), decode("hello".toByteArray()))
        assertEquals(SebDecodeResult.Error("Bukan file .seb yang valid."), decode(gzip("hello".toByteArray())))
        assertEquals(
            SebDecodeResult.Error("File .seb tidak memuat alamat server ujian."),
            decode(plist(mapOf("examTitle" to "UAS", "startURL" to "  ")))
        )
    }

    @Test
    fun absentKeysTakeTableDefaults() {
        val seb = data(plist(mapOf("startURL" to " $url ", "other" to "x")))
        assertEquals(url, seb.startUrl)
        assertEquals(" $url ", seb.rawStartUrl)
        assertEquals(ExamMode.OFFLINE_LAN, seb.examMode)
        assertEquals("OFFLINE_LAN", seb.rawExamModeCode)
        assertTrue(seb.strictDomainLock && seb.antiScreenshotEnabled && seb.kioskLockTaskEnabled && seb.blockCopyPaste)
        assertTrue(seb.blockBackButton && seb.violationAlarmEnabled)
        assertFalse(seb.ssidLockEnabled || seb.blockVirtualEnvironment || seb.blockScreenMirroring)
        assertEquals(3, seb.maxViolationsBeforeLock)
        assertEquals(0, seb.examDurationMinutes)
        assertEquals(0L, seb.explicitExpiresAtMillis)
        assertEquals(emptyList<String>(), seb.allowedSsids)
        assertEquals("", seb.rawAllowedSsids)
        assertEquals("", seb.rawReportApiUrl)
        assertNull(seb.hashedQuitPasswordHex ?: seb.examTitle ?: seb.reportApiUrl ?: seb.signature ?: seb.customUserAgent)
    }

    @Test
    fun presentKeysMapToFields() {
        val seb = data(plist(mapOf(
            "startURL" to url, "examMode" to "online_remote", "ssidLockEnabled" to true,
            "allowedSSIDs" to listOf(" LAB-1", "", "LAB-2 "), "strictDomainLock" to false,
            "examDurationMinutes" to 90, "maxViolationsBeforeLock" to 5, "antiScreenshot" to false,
            "blockScreenMirroring" to true, "reportApiUrl" to "http://r/ ", "hashedQuitPassword" to "ABC",
            "expiresAt" to Instant.parse("2030-01-02T03:04:05Z")
        )))
        assertEquals(ExamMode.ONLINE_REMOTE, seb.examMode)
        assertEquals("online_remote", seb.rawExamModeCode)
        assertEquals(listOf("LAB-1", "LAB-2"), seb.allowedSsids)
        assertEquals(" LAB-1,,LAB-2 ", seb.rawAllowedSsids)
        assertTrue(seb.ssidLockEnabled && seb.rawSsidLock && seb.blockScreenMirroring)
        assertFalse(seb.strictDomainLock || seb.antiScreenshotEnabled)
        assertEquals(90 to 5, seb.examDurationMinutes to seb.maxViolationsBeforeLock)
        assertEquals("http://r/" to "http://r/ ", seb.reportApiUrl to seb.rawReportApiUrl)
        assertEquals("ABC", seb.hashedQuitPasswordHex)
        assertEquals(Instant.parse("2030-01-02T03:04:05Z").toEpochMilli(), seb.explicitExpiresAtMillis)
        val other = data(plist(mapOf("startURL" to url, "allowedSSIDs" to "A, B,", "expiresAt" to 1234L)))
        assertEquals(listOf("A", "B") to "A, B,", other.allowedSsids to other.rawAllowedSsids)
        assertEquals(1234L, other.explicitExpiresAtMillis)
    }

    @Test
    fun publisherSignatureCoversRawFieldsAndKey() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val otherSpki = Base64.getEncoder().encodeToString(
            KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().public.encoded
        )
        val spki = Base64.getEncoder().encodeToString(keys.public.encoded)
        val signature = sign(keys, "SEB-V1|OFFLINE_LAN| $url|true|LAB-1,LAB-2|")
        val seb = data(plist(mapOf(
            "startURL" to " $url", "ssidLockEnabled" to true, "allowedSSIDs" to "LAB-1,LAB-2",
            "sigAlg" to "RSA-SHA256", "signature" to signature
        )))
        assertTrue(SebFileCodec.verifyPublisherSignature(seb, spki))
        assertTrue(SebFileCodec.verifyPublisherSignature(seb.copy(sigAlg = null), spki))
        assertFalse(SebFileCodec.verifyPublisherSignature(seb, otherSpki))
        assertFalse(SebFileCodec.verifyPublisherSignature(seb.copy(rawStartUrl = "http://evil/"), spki))
        assertFalse(SebFileCodec.verifyPublisherSignature(seb.copy(sigAlg = "HS256"), spki))
        assertFalse(SebFileCodec.verifyPublisherSignature(seb.copy(signature = " "), spki))
    }
}
