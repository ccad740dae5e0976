/*
 * Fetches a signed branding manifest, checks its RSA signature against a supplied public key, and,
 * when the manifest version is newer than the cached one, downloads the logo and splash images
 * into the app's files directory. syncBrandingIfNeeded drives the flow: it calls httpGetBytes,
 * then parseManifestJson, then verifyManifestSignature (which rebuilds the signed text with the
 * two canonical payload builders), then the version check, then downloadVerifyAndSaveImage for
 * each image, which ends in writeAtomically. Every failure returns null rather than throwing. The
 * only state kept between calls is the pair of image files under the branding directory, which
 * later calls reuse or replace.
 */
package com.example.security

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds no mutable fields, so calls share nothing except the image files on disk.
 */
object BrandingSyncManager {

    private const val TAG = "BrandingSyncManager"
    private const val BRANDING_DIR_NAME = "branding"
    private const val LOGO_FILE_NAME = "logo.img"
    private const val SPLASH_FILE_NAME = "splash.img"
    private const val CONNECT_TIMEOUT_MS = 6_000
    private const val READ_TIMEOUT_MS = 10_000
    /**
     * httpGetBytes returns null once a body passes these caps: 65,536 bytes for the manifest and
     * 3,145,728 bytes for each image.
     */
    private const val MAX_MANIFEST_BYTES = 64 * 1024
    private const val MAX_IMAGE_BYTES = 3 * 1024 * 1024

    /**
     * An explicit URL wins only if it passes validation after normalizing. Otherwise the branding
     * URL is built from the report URL's scheme, host, port and the path before "/api/v1/". Query
     * and fragment are dropped, and only the scheme is lowercased.
     */
    fun resolveBrandingApiUrl(explicitBrandingUrl: String?, reportApiUrl: String?): String? {
        val explicit = explicitBrandingUrl?.trim().orEmpty()
        if (explicit.isNotEmpty()) {
            val normalized = UrlSecurityValidator.normalizeUrl(explicit)
            if (UrlSecurityValidator.isValidExamUrl(normalized)) {
                return normalized
            }
        }

        // Fall back to deriving the branding endpoint from the report API URL
        val report = reportApiUrl?.trim().orEmpty()
        if (report.isEmpty()) {
            return null
        }
        val normalizedReport = UrlSecurityValidator.normalizeUrl(report)
        if (!UrlSecurityValidator.isValidExamUrl(normalizedReport)) {
            return null
        }

        return try {
            val uri = Uri.parse(normalizedReport)
            val scheme = uri.scheme ?: return null
            val host = uri.host?.trim().orEmpty()
            if (host.isEmpty()) {
                return null
            }
            // Uri.port is -1 when the URL names no port, so a default-port URL gets no ":port"
            // suffix.
            val port = if (uri.port > 0) ":${uri.port}" else ""
            val path = uri.path ?: ""
            // For a path of "/base/api/v1/reports" the prefix is "/base", giving
            // ".../base/api/v1/branding". A path without the marker gives "/api/v1/branding" at
            // the host root.
            val marker = path.indexOf("/api/v1/")
            val prefix = if (marker >= 0) path.substring(0, marker) else ""
            "${scheme.lowercase(Locale.ROOT)}://$host$port$prefix/api/v1/branding"
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The fields are joined with "|". Version 3 and institution "Acme" give
     * "BRANDING-V1|3|Acme|<logo hash>|<splash hash>". Empty hashes leave empty fields, as in
     * "BRANDING-V1|3|Acme||".
     */
    fun buildCanonicalManifestPayload(manifest: BrandingManifest): String {
        val logoSha = manifest.logoSha256.trim().lowercase(Locale.ROOT)
        val splashSha = manifest.splashSha256.trim().lowercase(Locale.ROOT)
        return listOf(
            "BRANDING-V1",
            manifest.version.toString(),
            manifest.institutionName,
            logoSha,
            splashSha
        ).joinToString("|")
    }

    /**
     * This is the same as the five-field payload plus a sixth field, the trimmed footer. A blank
     * footer therefore yields the shorter payload followed by a trailing "|".
     */
    fun buildCanonicalManifestPayloadWithFooter(manifest: BrandingManifest): String {
        val logoSha = manifest.logoSha256.trim().lowercase(Locale.ROOT)
        val splashSha = manifest.splashSha256.trim().lowercase(Locale.ROOT)
        val footer = manifest.footerText.trim()
        return listOf(
            "BRANDING-V1",
            manifest.version.toString(),
            manifest.institutionName,
            logoSha,
            splashSha,
            footer
        ).joinToString("|")
    }

    /**
     * Rejects the manifest before any crypto if the version is not positive, or if the institution
     * name or the signature is blank. The result is true only if SecurityCrypto accepts the
     * signature for one of the allowed payloads.
     */
    fun verifyManifestSignature(manifest: BrandingManifest, publicKeySpkiBase64: String): Boolean {
        if (manifest.version <= 0) {
            return false
        }
        if (manifest.institutionName.isBlank()) {
            return false
        }
        if (manifest.signature.isBlank()) {
            return false
        }
        // A blank footer accepts both payload forms below, so a "|" inside a field would let the
        // fields shift across the separators from one form to the other.
        if (manifest.footerText.isBlank() &&
            listOf(manifest.institutionName, manifest.logoSha256, manifest.splashSha256).any { it.contains('|') }
        ) {
            return false
        }
        // The check ignores case, and a blank sig_alg is accepted as RSA-SHA256.
        val alg = manifest.sigAlg.trim().uppercase(Locale.ROOT)
        if (alg.isNotEmpty() && alg != "RSA-SHA256") {
            return false
        }

        // A manifest with footer text must be signed over the footer; without one, either form is accepted
        val payloadWithoutFooter = buildCanonicalManifestPayload(manifest)
        val payloadWithFooter = buildCanonicalManifestPayloadWithFooter(manifest)
        // With a blank footer, both forms are tried in turn and any() stops at the first match.
        // With a footer, only the footer-signed payload counts.
        val orderedPayloads = if (manifest.footerText.isBlank()) {
            listOf(payloadWithoutFooter, payloadWithFooter)
        } else {
            listOf(payloadWithFooter)
        }

        return orderedPayloads.any {
            SecurityCrypto.verifyRsaSha256Signature(
                it,
                manifest.signature,
                publicKeySpkiBase64
            )
        }
    }

    /**
     * Returns null only when the text is not valid JSON. Missing keys fall back to defaults, so a
     * missing or non-numeric version becomes 0, which verifyManifestSignature then rejects. Hashes
     * are lowercased so they can match sha256HexBytes output.
     */
    fun parseManifestJson(rawJson: String): BrandingManifest? {
        return try {
            val payload = JSONObject(rawJson)
            BrandingManifest(
                version = payload.optInt("version", 0),
                institutionName = payload.optString("institution_name", "").trim(),
                logoUrl = payload.optString("logo_url", "").trim(),
                logoSha256 = payload.optString("logo_sha256", "").trim().lowercase(Locale.ROOT),
                splashUrl = payload.optString("splash_url", "").trim(),
                splashSha256 = payload.optString("splash_sha256", "").trim().lowercase(Locale.ROOT),
                sigAlg = payload.optString("sig_alg", "RSA-SHA256").trim(),
                signature = payload.optString("signature", "").trim(),
                footerText = payload.optString("footer_text", "").trim()
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Each of the 32 digest bytes is formatted as two lowercase hex digits, giving the
     * 64-character form that downloadVerifyAndSaveImage expects.
     */
    fun sha256HexBytes(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString(separator = "") { String.format("%02x", it) }
    }

    /**
     * Runs on Dispatchers.IO. It returns null if the URL is invalid, the download fails, the JSON
     * is bad, the signature fails, or any image step fails. Otherwise it returns a result with
     * true and the new version after images are saved, or false and the cached version when the
     * manifest is not newer.
     */
    suspend fun syncBrandingIfNeeded(
        context: Context,
        brandingApiUrl: String,
        apiToken: String,
        activePublicKeySpkiBase64: String,
        currentCachedVersion: Int
    ): BrandingSyncResult? = withContext(Dispatchers.IO) {
        if (!UrlSecurityValidator.isValidExamUrl(brandingApiUrl)) {
            return@withContext null
        }

        val manifestBytes = httpGetBytes(
            targetUrl = brandingApiUrl,
            token = apiToken,
            maxBytes = MAX_MANIFEST_BYTES
        ) ?: return@withContext null
        // The manifest body is decoded as UTF-8 before JSON parsing.
        val manifest = parseManifestJson(String(manifestBytes, StandardCharsets.UTF_8))
            ?: return@withContext null

        // The signature is checked before the version comparison, so an unsigned or tampered
        // manifest yields null even when no update would happen.
        if (!verifyManifestSignature(manifest, activePublicKeySpkiBase64)) {
            Log.w(TAG, "Branding manifest RSA signature verification failed (version=${manifest.version}).")
            return@withContext null
        }

        val brandingRoot = File(context.applicationContext.filesDir, BRANDING_DIR_NAME)
        val logoFile = File(brandingRoot, LOGO_FILE_NAME)
        val splashFile = File(brandingRoot, SPLASH_FILE_NAME)

        // When the manifest is not newer, no download happens. The returned paths are whatever
        // image files already exist, and their contents are not rehashed.
        if (manifest.version <= currentCachedVersion) {
            return@withContext BrandingSyncResult(
                false,
                currentCachedVersion,
                manifest.institutionName,
                logoFile.takeIf { it.exists() }?.absolutePath,
                splashFile.takeIf { it.exists() }?.absolutePath,
                manifest.footerText
            )
        }

        if (!brandingRoot.exists()) {
            brandingRoot.mkdirs()
        }

        // An image is fetched only when both its URL and its hash are present. Otherwise any
        // cached copy is deleted and its path is null.
        val resolvedLogoPath: String? = if (manifest.logoUrl.isNotBlank() && manifest.logoSha256.isNotBlank()) {
            val ok = downloadVerifyAndSaveImage(
                imageUrl = manifest.logoUrl,
                expectedSha256Hex = manifest.logoSha256,
                token = apiToken,
                targetFile = logoFile
            )
            if (!ok) {
                Log.w(TAG, "Logo download/hash verification failed for version=${manifest.version}.")
                return@withContext null
            }
            logoFile.absolutePath
        } else {
            if (logoFile.exists()) {
                logoFile.delete()
            }
            null
        }

        val resolvedSplashPath: String? = if (manifest.splashUrl.isNotBlank() && manifest.splashSha256.isNotBlank()) {
            val ok = downloadVerifyAndSaveImage(
                imageUrl = manifest.splashUrl,
                expectedSha256Hex = manifest.splashSha256,
                token = apiToken,
                targetFile = splashFile
            )
            if (!ok) {
                Log.w(TAG, "Splash download/hash verification failed for version=${manifest.version}.")
                // By this point a new logo may already have been written, so a splash failure
                // leaves that logo file in place while returning null.
                return@withContext null
            }
            splashFile.absolutePath
        } else {
            if (splashFile.exists()) {
                splashFile.delete()
            }
            null
        }

        BrandingSyncResult(
            true,
            manifest.version,
            manifest.institutionName,
            resolvedLogoPath,
            resolvedSplashPath,
            manifest.footerText
        )
    }

    /**
     * The steps run in order: validate the URL, check the hash format, download, compare the hash,
     * then probe the image bounds. The target file is touched only after all of these pass.
     */
    private fun downloadVerifyAndSaveImage(
        imageUrl: String,
        expectedSha256Hex: String,
        token: String,
        targetFile: File
    ): Boolean {
        if (!UrlSecurityValidator.isValidExamUrl(imageUrl)) {
            return false
        }
        // Only 64 lowercase hex digits are accepted. parseManifestJson lowercases the hash, and
        // sha256HexBytes produces the same form.
        if (!expectedSha256Hex.matches(Regex("^[0-9a-f]{64}$"))) {
            return false
        }

        val bytes = httpGetBytes(
            targetUrl = imageUrl,
            token = token,
            maxBytes = MAX_IMAGE_BYTES
        ) ?: return false

        val actualHash = sha256HexBytes(bytes)
        // MessageDigest.isEqual compares the two ASCII hex strings byte by byte, and unequal
        // lengths compare as false.
        val isHashValid = MessageDigest.isEqual(
            actualHash.toByteArray(StandardCharsets.US_ASCII),
            expectedSha256Hex.toByteArray(StandardCharsets.US_ASCII)
        )
        if (!isHashValid) {
            return false
        }

        // Only decode the image bounds to make sure the bytes are a real image
        val boundsOptions = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // With inJustDecodeBounds, no bitmap is allocated, but outWidth and outHeight are filled
        // in. They stay at -1 when the bytes are not a decodable image, which fails the check
        // below.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, boundsOptions)
        if (boundsOptions.outWidth <= 0 || boundsOptions.outHeight <= 0) {
            return false
        }

        return writeAtomically(targetFile, bytes)
    }

    /**
     * Writes a sibling temp file and renames it over the target. It creates the parent directory
     * if needed and returns false if there is no parent or an exception occurs. On the fallback
     * paths the target is written in place.
     */
    fun writeAtomically(targetFile: File, bytes: ByteArray): Boolean {
        val parent = targetFile.parentFile ?: return false
        if (!parent.exists()) {
            parent.mkdirs()
        }
        // For "logo.img" the temp file is "logo.img.tmp". A leftover from an earlier call is
        // overwritten by writeBytes.
        val tempFile = File(parent, "${targetFile.name}.tmp")
        return try {
            tempFile.writeBytes(bytes)
            // If the old file cannot be removed or the rename fails, write the target directly
            if (targetFile.exists() && !targetFile.delete()) {
                targetFile.writeBytes(bytes)
                tempFile.delete()
                return true
            }
            if (!tempFile.renameTo(targetFile)) {
                targetFile.writeBytes(bytes)
                tempFile.delete()
            }
            true
        } catch (_: Exception) {
            tempFile.delete()
            false
        }
    }

    /**
     * Returns the response body only for 2xx statuses within maxBytes. A non-2xx status, a body
     * over the cap, or any exception such as a timeout or bad URL yields null.
     */
    private fun httpGetBytes(targetUrl: String, token: String, maxBytes: Int): ByteArray? {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(targetUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                // HttpURLConnection follows redirects only within the same protocol. It does not
                // switch between http and https.
                instanceFollowRedirects = true
                useCaches = false
                setRequestProperty("Accept", "application/json, image/*")
                setRequestProperty("User-Agent", "ExamShield-Android/1.6")
                if (token.isNotBlank()) {
                    setRequestProperty("X-ExamShield-Token", token)
                }
            }

            // Reading responseCode sends the request and waits for the status line.
            val code = connection.responseCode
            if (code !in 200..299) {
                null
            } else {
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                var total = 0
                connection.inputStream.use { input ->
                    while (true) {
                        val read = input.read(buffer)
                        // read returns -1 at end of stream. It never returns 0 here because the
                        // buffer is not empty.
                        if (read <= 0) {
                            break
                        }
                        total += read
                        if (total > maxBytes) {
                            // This return leaves httpGetBytes directly from inside the inline use
                            // block. use still closes the stream, and finally still disconnects.
                            return null
                        }
                        output.write(buffer, 0, read)
                    }
                }
                output.toByteArray()
            }
        } catch (_: Exception) {
            null
        } finally {
            // Runs on every path, including the early return for an oversized body.
            connection?.disconnect()
        }
    }
}
