/*
 * Checks whether an exam server can be reached. It validates the URL through UrlSecurityValidator
 * and works out the host and port, then tries each candidate network in turn. On each network it
 * first tries a plain TCP connect, and only if that succeeds does it send an HTTP HEAD, falling
 * back to a GET. The first network that gives an accepted status, or a TLS handshake failure
 * against a private LAN host, returns Reachable. If none does, the result is Unreachable, and the
 * TCP flag and last status code are used only for logging.
 */
package com.example.security

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.util.Log
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.Locale
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exam-server reachability probe.
 *
 * For each candidate network (Wi-Fi and/or the default network):
 * 1. Opens a TCP connection to the configured host and port.
 * 2. Issues a lightweight HTTP HEAD (fallback GET when HEAD gives no 2xx-3xx response).
 * 3. Accepts any HTTP response in the 2xx-3xx range AND 401 / 403 (server exists, auth required).
 * 4. If the TLS handshake fails against a **private LAN** host over HTTPS (self-signed local exam server),
 *    the successful TCP connection is enough to count the server as reachable.
 */
object ServerReachabilityChecker {

    private const val TAG = "ServerPing"
    /**
     * Serves as the TCP connect timeout and as both the connect and read timeout of each HTTP
     * probe, so one network attempt can wait through several of these 6-second limits before
     * moving on.
     */
    private const val TIMEOUT_MS = 6000
    private const val OFF_TRACK_MESSAGE =
        "Jaringan tidak pada jalur ujian, aktifitas kami catat pada log"

    /**
     * Sent whenever the caller passes no agent, a blank one, or the one specific default agent
     * string rejected below (compared ignoring case).
     */
    private const val BROWSER_FALLBACK_UA =
        "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"

    /**
     * Runs all blocking socket, DNS and HTTP work on the IO dispatcher. Bad input is reported as
     * Unreachable with a message rather than thrown.
     */
    suspend fun pingExamServer(
        context: Context,
        rawUrl: String,
        customUserAgent: String? = null,
        preferWifiNetwork: Boolean = false
    ): ServerPingState = withContext(Dispatchers.IO) {
        val url = rawUrl.trim()
        if (!UrlSecurityValidator.isValidExamUrl(url)) {
            return@withContext ServerPingState.Unreachable("URL server ujian belum diatur atau tidak valid.")
        }

        val uri = try {
            Uri.parse(url)
        } catch (e: Exception) {
            return@withContext ServerPingState.Unreachable("Format URL tidak valid.")
        }

        // A URL that passed validation but whose host is empty after trimming is still rejected
        // here.
        val host = uri.host?.trim()?.takeIf { it.isNotEmpty() }
            ?: return@withContext ServerPingState.Unreachable("Host / IP server ujian kosong.")

        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: "https"
        val port = when {
            uri.port > 0 -> uri.port
            scheme == "http" -> 80
            else -> 443
        }

        val effectiveUserAgent = customUserAgent
            ?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("ExamShield-Android/1.0", ignoreCase = true) }
            ?: BROWSER_FALLBACK_UA

        // Taken once before the loop, so the latency includes failed attempts on earlier networks.
        // For example, if the first network's TCP connect times out after 6000 ms and the second
        // answers at 6200 ms, the reported latency is 6200.
        val startMs = System.currentTimeMillis()
        val wifiNetwork = findActiveWifiNetwork(context)

        var lastHttpCode = -1
        var anyTcpOk = false

        // A null entry means the process default network. Wi-Fi goes first only when it is
        // preferred. If Wi-Fi is also the default network, the same route can be probed twice.
        val networksToTry: List<Network?> = when {
            preferWifiNetwork && wifiNetwork != null -> listOf(wifiNetwork, null)
            wifiNetwork != null -> listOf(null, wifiNetwork)
            else -> listOf(null)
        }

        for (network in networksToTry) {
            // A failed TCP connect skips the HTTP probes for that network entirely.
            if (!checkTcpReachable(host, port, network)) {
                Log.w(TAG, "TCP probe failed for host=$host port=$port viaWifi=${network != null}")
                continue
            }
            anyTcpOk = true

            val headResult = probeHttpStatus(url, "HEAD", effectiveUserAgent, network)
            var finalResult = headResult
            // Any HEAD result outside 2xx-3xx, including 401, 403 and -1, triggers a GET, and the
            // GET's outcome replaces the HEAD's. A HEAD 401 therefore only counts if the GET also
            // returns an accepted code.
            if (finalResult.statusCode !in 200..399) {
                finalResult = probeHttpStatus(url, "GET", effectiveUserAgent, network)
            }
            lastHttpCode = finalResult.statusCode

            // Clamped to at least 1 ms so a reachable result never reports zero latency.
            val latencyMs = (System.currentTimeMillis() - startMs).coerceAtLeast(1L)
            if (isReachableStatusCode(finalResult.statusCode)) {
                Log.d(
                    TAG,
                    "Server REACHABLE host=$host port=$port code=${finalResult.statusCode} latency=${latencyMs}ms viaWifi=${network != null}"
                )
                return@withContext ServerPingState.Reachable(latencyMs, finalResult.statusCode)
            }

            // HTTPS on LAN often uses self-signed certs; the TCP connection already succeeded.
            if (finalResult.isSslHandshakeFailure && scheme == "https" && isPrivateLanHost(host)) {
                Log.d(
                    TAG,
                    "Local LAN HTTPS server TCP-reachable (self-signed cert) host=$host port=$port latency=${latencyMs}ms"
                )
                // Reports a status of 200 even though no HTTP response was read; only the TCP
                // connect is proven.
                return@withContext ServerPingState.Reachable(latencyMs, 200)
            }

            Log.w(
                TAG,
                "HTTP probe rejected host=$host port=$port head=${headResult.statusCode} " +
                    "get=${finalResult.statusCode} sslErr=${finalResult.isSslHandshakeFailure} viaWifi=${network != null}"
            )
        }

        Log.w(TAG, "Server UNREACHABLE host=$host port=$port anyTcp=$anyTcpOk lastCode=$lastHttpCode")
        // The user sees one fixed message whether TCP or HTTP failed; the details appear only in
        // the log.
        ServerPingState.Unreachable(OFF_TRACK_MESSAGE)
    }

    /** 2xx-3xx, 401 and 403 mean the server answered. */
    internal fun isReachableStatusCode(code: Int): Boolean =
        code in 200..399 || code == 401 || code == 403

    /**
     * When a network is given, both the socket and the DNS lookup go through that network;
     * otherwise the system default is used. The socket is closed by use, and any exception,
     * including a DNS failure, yields false.
     */
    private fun checkTcpReachable(host: String, port: Int, network: Network?): Boolean {
        return try {
            val socket = network?.socketFactory?.createSocket() ?: Socket()
            socket.use { s ->
                val address = if (network != null) {
                    InetSocketAddress(network.getByName(host), port)
                } else {
                    InetSocketAddress(host, port)
                }
                s.connect(address, TIMEOUT_MS)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * A statusCode of -1 means no HTTP response was obtained. The flag separates TLS handshake
     * failures from all other errors.
     */
    private data class HttpProbeResult(
        val statusCode: Int,
        val isSslHandshakeFailure: Boolean = false
    )

    private fun probeHttpStatus(
        targetUrl: String,
        method: String,
        userAgent: String,
        network: Network?
    ): HttpProbeResult {
        var connection: HttpURLConnection? = null
        return try {
            val url = URL(targetUrl)
            // Network.openConnection binds the request to that network; a null network uses the
            // default route.
            connection = ((network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                instanceFollowRedirects = true
                useCaches = false
                setRequestProperty("User-Agent", userAgent)
                setRequestProperty(
                    "Accept",
                    "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"
                )
                setRequestProperty("Connection", "close")
            }
            // Reading responseCode is what actually sends the request and waits for the status
            // line.
            HttpProbeResult(connection.responseCode)
        } catch (e: SSLHandshakeException) {
            // Caught before the generic Exception handler, because the caller uses this case for
            // the LAN self-signed fallback.
            HttpProbeResult(statusCode = -1, isSslHandshakeFailure = true)
        } catch (e: Exception) {
            HttpProbeResult(statusCode = -1)
        } finally {
            // Runs on every path, so no connection is left open after a probe.
            connection?.disconnect()
        }
    }

    /**
     * Prefers the active network when it uses a Wi-Fi transport, and otherwise takes the first
     * Wi-Fi network in allNetworks. It returns null when there is no ConnectivityManager, no Wi-Fi
     * network, or any exception.
     */
    private fun findActiveWifiNetwork(context: Context): Network? {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return null
            @Suppress("DEPRECATION")
            val activeWifi = cm.activeNetwork?.takeIf { net ->
                cm.getNetworkCapabilities(net)?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) == true
            }
            activeWifi ?: cm.allNetworks.firstOrNull { net ->
                cm.getNetworkCapabilities(net)?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) == true
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun isPrivateLanHost(host: String): Boolean {
        val lower = host.lowercase(Locale.ROOT)
        if (lower == "localhost") return true
        if (lower.endsWith(".local") || lower.endsWith(".lan") || lower.endsWith(".internal")) return true
        return try {
            val addr = InetAddress.getByName(host)
            addr.isSiteLocalAddress || addr.isLoopbackAddress || addr.isLinkLocalAddress
        } catch (e: Exception) {
            false
        }
    }
}
