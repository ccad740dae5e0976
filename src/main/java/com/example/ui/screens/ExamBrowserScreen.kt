/*
 * Renders the locked exam browser: a top bar, a WebView showing the exam page, and a set of
 * full-screen curtains that cover the page whenever a policy condition holds. The WebView's load
 * state lives in remembered state holders that the WebView clients, the reload button, the error
 * curtain and a focus effect all read and write. performSafeReload is the one helper that resets
 * that state before it reloads the page or loads the resolved target. Policy checks for SSID,
 * mirroring, virtual environment, pinning, multi-window, focus and the violation lock are derived
 * from parameters on each recomposition, and SSID and mirroring transitions are also reported to
 * the caller. Curtains are drawn after the content column in one Box, so later curtains sit on
 * top, and the proctor unlock curtain is drawn last.
 */
package com.example.ui.screens

import android.os.Build
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.R
import com.example.model.ExamConfig
import com.example.model.ExamMode
import com.example.model.NetworkSsidStatus
import com.example.security.DeviceIntegrityStatus
import com.example.security.ExamWebReloadPolicy
import com.example.security.UrlSecurityValidator
import com.example.security.WifiSsidMonitor
import com.example.ui.ExamSessionUiState
import com.example.ui.components.SchoolLogoAvatar
import com.example.ui.theme.amberAlert
import com.example.ui.theme.crimsonViolation
import com.example.ui.theme.deepNavy
import com.example.ui.theme.libelsToscaLight
import com.example.ui.theme.libelsYellow

/**
 * Every policy input arrives as a parameter and every outcome leaves through a callback, so only
 * WebView-local state is remembered here. onUnlockViolationCurtain receives the student id, the
 * proctor code and a result callback. The curtain treats a non-null result as an error message and
 * a null result as success.
 */
@Composable
fun ExamBrowserScreen(
    config: ExamConfig,
    networkStatus: NetworkSsidStatus,
    deviceIntegrity: DeviceIntegrityStatus,
    examState: ExamSessionUiState,
    isInMultiWindow: Boolean,
    isInLockTaskMode: Boolean,
    hasWindowFocus: Boolean,
    onRequestLockTask: () -> Unit,
    onOpenWifiInfo: () -> Unit,
    onOpenWifiSettings: () -> Unit,
    onRefreshNetworkStatus: () -> Unit,
    onPressExitButton: () -> Unit,
    onBlockedNavigation: (String) -> Unit,
    onPageLoadFailed: (String, String) -> Unit,
    onSsidMismatchDetected: (String) -> Unit,
    onScreenMirroringDetected: (String) -> Unit,
    onUnlockViolationCurtain: (String, String, (String?) -> Unit) -> Unit
) {
    // Holds the single WebView built by the AndroidView factory. It stays null until the factory
    // has run, so the focus effect and performSafeReload return early before that point.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // Holds load progress in percent. The top progress bar shows only for values 1..99, and
    // performSafeReload sets it to 10 so the bar appears at once.
    val loadProgress = remember { mutableIntStateOf(0) }
    // Starts true, so the focus-recovery effect does nothing until the first load has been marked
    // finished.
    val isLoading = remember { mutableStateOf(true) }
    // A non-null value shows the amber blocked-navigation banner. Within this file, only
    // performSafeReload clears it.
    val blockedBannerUrl = remember { mutableStateOf<String?>(null) }
    // When true, the error curtain covers the page area. The factory sets it for an invalid exam
    // URL, performSafeReload sets it when the target fails validation, and the holder is also
    // handed to the web view client.
    val hasPageLoadError = remember { mutableStateOf(false) }
    // Keyed on config.examUrl, so a different exam URL resets the remembered value to that URL. It
    // is one of the inputs resolveReloadTarget chooses from.
    val lastValidExamUrl = remember(config.examUrl) { mutableStateOf(config.examUrl) }
    // Records SystemClock.elapsedRealtime of the last performSafeReload, which is monotonic and
    // unaffected by wall-clock changes. A value of 0 means no reload has happened yet, and the
    // holder is passed to the web view client.
    val lastManualReloadAtMs = remember { mutableStateOf(0L) }

    // The web view client is built once inside the factory, so it receives State wrappers that
    // return the current config and callback instead of the values captured when the view was
    // created.
    val latestConfig = rememberUpdatedState(config)
    val latestOnBlockedNavigation = rememberUpdatedState(onBlockedNavigation)

    // When the exam screen regains focus, recover a WebView left on an unusable page.
    LaunchedEffect(examState.isLockedByViolations, hasWindowFocus) {
        // The effect restarts whenever the lock flag or window focus changes, so it acts on the
        // transition back to unlocked and focused. It does nothing while a load is in progress or
        // the error flag is set, which leaves those cases to the load callbacks and the error
        // curtain.
        if (!examState.isLockedByViolations && hasWindowFocus) {
            val webView = webViewRef.value ?: return@LaunchedEffect
            if (hasPageLoadError.value || isLoading.value) return@LaunchedEffect
            val currentUrl = webView.url
            // Only a current URL rejected by isUsableExamWebUrl triggers recovery. forceLoadTarget
            // = true makes performSafeReload load the resolved target instead of calling reload on
            // the bad page.
            if (!ExamWebReloadPolicy.isUsableExamWebUrl(currentUrl)) {
                performSafeReload(
                    onRefreshNetworkStatus = onRefreshNetworkStatus,
                    config = config,
                    webViewRef = webViewRef,
                    hasPageLoadError = hasPageLoadError,
                    lastValidExamUrl = lastValidExamUrl,
                    blockedBannerUrl = blockedBannerUrl,
                    isLoading = isLoading,
                    loadProgress = loadProgress,
                    lastManualReloadAtMs = lastManualReloadAtMs,
                    forceLoadTarget = true
                )
            }
        }
    }

    // Back is always intercepted, so the system never handles it on this screen. With
    // blockBackButton set the press is consumed and nothing happens; otherwise it only steps back
    // through the WebView's own history and does nothing at its first entry.
    BackHandler(enabled = true) {
        if (!config.blockBackButton) {
            webViewRef.value?.let { wv ->
                if (wv.canGoBack()) {
                    wv.goBack()
                }
            }
        }
    }

    // SSID locking applies only in OFFLINE_LAN mode with locking enabled and a non-empty allow
    // list. An empty list turns the check off entirely rather than rejecting every network.
    val isOfflineLanActive = config.examMode == ExamMode.OFFLINE_LAN && config.ssidLockEnabled &&
        config.allowedSsids.isNotEmpty()
    // A mismatch means the device is either not on Wi-Fi at all or on an SSID that isSsidAllowed
    // rejects. For example, with OFFLINE_LAN mode, locking on and allow list ["LAB-1"], a device
    // on mobile data yields true without the SSID ever being checked.
    val isMismatch = isOfflineLanActive && (!networkStatus.isWifi ||
            !WifiSsidMonitor.isSsidAllowed(networkStatus.currentSsid, config.allowedSsids))

    // Keyed on the boolean, so the callback fires once per false-to-true transition rather than on
    // every recomposition while the mismatch lasts. Returning to false reports nothing.
    LaunchedEffect(isMismatch) {
        if (isMismatch) {
            onSsidMismatchDetected(
                "Koneksi berpindah keluar dari SSID yang diizinkan " +
                        "(${config.allowedSsids.joinToString(", ")})."
            )
        }
    }

    // Mirroring counts only when the config blocks it. It is reported like a mismatch, once per
    // transition, using the device's reason or a fixed fallback text.
    val mirroringBlocked = config.blockScreenMirroring && deviceIntegrity.hasScreenMirroring
    LaunchedEffect(mirroringBlocked) {
        if (mirroringBlocked) {
            onScreenMirroringDetected(
                deviceIntegrity.mirroringReason
                    ?: "Terdeteksi Screen Mirroring / proyeksi layar ke perangkat lain saat ujian."
            )
        }
    }

    // Unlike SSID and mirroring, a virtual environment only raises a curtain and is not reported
    // through any callback.
    val virtualEnvBlocked = config.blockVirtualEnvironment && deviceIntegrity.isVirtualEnvironment

    // Tears the WebView down when the screen leaves composition. It stops loading, clears history,
    // cache, cookies and storage and then destroys the view. The reference is cleared so any
    // later performSafeReload call returns early instead of touching a destroyed view.
    DisposableEffect(Unit) {
        ExamWebViewDisposable(webViewRef)
    }

    // Children of this Box draw in order, so each curtain after the content Column covers the
    // WebView, and a later curtain covers an earlier one.
    Box(modifier = Modifier.fillMaxSize().background(deepNavy), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Status-bar and display-cutout insets are padded here so the bar stays clear of the
            // notch. Navigation-bar and IME insets are applied to the WebView box instead.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(
                        WindowInsets.statusBars.union(WindowInsets.displayCutout)
                    ),
                color = deepNavy,
                contentColor = Color.White,
                shadowElevation = 4.dp
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp)
                            .padding(horizontal = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        SchoolLogoAvatar(
                            sizeDp = 32.dp,
                            brandingLogoPath = config.brandingLogoPath,
                            brandingVersion = config.brandingVersion
                        )

                        // The weighted Box takes the leftover width, which pins the buttons to the
                        // right edge. The badge appears only once the violation count is above
                        // zero; for example, count 2 with a limit of 5 shows "2/5".
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                            if (examState.violationCount > 0) {
                                Surface(
                                    color = crimsonViolation,
                                    shape = RoundedCornerShape(4.dp)
                                ) {
                                    Text(
                                        text = "Peringatan ${examState.violationCount}/${config.maxViolationsBeforeLock}",
                                        modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = Color.White,
                                        maxLines = 1,
                                        softWrap = false,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }
                        }

                        // The icon shape follows connectivity alone, while the tint also reflects
                        // SSID mismatch. A device connected to a wrong SSID therefore shows the
                        // Wi-Fi icon in yellow.
                        IconButton(onClick = onOpenWifiInfo, modifier = Modifier.testTag("exam_wifi_button")) {
                            Icon(
                                imageVector = if (networkStatus.isConnected) Icons.Filled.Wifi else Icons.Filled.WifiOff,
                                contentDescription = "Info Jaringan Wi-Fi",
                                tint = if (networkStatus.isConnected && !isMismatch) Color.White else libelsYellow
                            )
                        }

                        // Manual reload passes forceLoadTarget = false. A healthy page is reloaded
                        // in place, and only a previous error or an unusable URL makes it load the
                        // resolved target.
                        IconButton(
                            onClick = {
                                performSafeReload(
                                    onRefreshNetworkStatus = onRefreshNetworkStatus,
                                    config = config,
                                    webViewRef = webViewRef,
                                    hasPageLoadError = hasPageLoadError,
                                    lastValidExamUrl = lastValidExamUrl,
                                    blockedBannerUrl = blockedBannerUrl,
                                    isLoading = isLoading,
                                    loadProgress = loadProgress,
                                    lastManualReloadAtMs = lastManualReloadAtMs,
                                    forceLoadTarget = false
                                )
                            },
                            modifier = Modifier.testTag("exam_reload_button")
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Refresh,
                                contentDescription = "Muat Ulang",
                                tint = Color.White
                            )
                        }

                        // Exit only invokes the caller's callback; nothing in this file ends the
                        // session. The proctor curtain's cancel button reuses the same callback.
                        Surface(
                            onClick = onPressExitButton,
                            shape = RoundedCornerShape(10.dp),
                            color = crimsonViolation,
                            modifier = Modifier.testTag("exam_exit_button")
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                Text(
                                    text = "KELUAR UJIAN",
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = FontWeight.Black,
                                    color = Color.White,
                                    maxLines = 1,
                                    softWrap = false
                                )
                                Icon(
                                    imageVector = Icons.Filled.Cancel,
                                    contentDescription = "Keluar",
                                    tint = Color.White,
                                    modifier = Modifier.size(16.dp)
                                )
                            }
                        }
                    }

                    // The bar is hidden at 0 and 100 and while the error curtain is up. It
                    // therefore stays hidden before the first progress update and disappears once
                    // loading completes.
                    if (isLoading.value && loadProgress.intValue in 1..99 && !hasPageLoadError.value) {
                        LinearProgressIndicator(
                            progress = { loadProgress.intValue / 100f },
                            modifier = Modifier.fillMaxWidth().height(3.dp),
                            color = libelsToscaLight,
                            trackColor = Color.White.copy(alpha = 0.2f)
                        )
                    }
                }
            }

            // The banner shows whenever the blocked URL is non-null, but the URL itself is never
            // displayed.
            AnimatedVisibility(visible = blockedBannerUrl.value != null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(amberAlert)
                        .padding(horizontal = 14.dp, vertical = 6.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(Icons.Filled.Warning, contentDescription = null, tint = Color.Black, modifier = Modifier.size(20.dp))
                        Column {
                            Text(
                                text = "Navigasi Ekstra Terblokir: Halaman Luar Diisolasi!",
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Black,
                                color = Color.Black
                            )
                        }
                    }
                }
            }

            // weight(1f) gives the page all the space below the bar and banner. Navigation-bar and
            // IME padding keep page content above the system bar and the on-screen keyboard.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .imePadding(),
                contentAlignment = Alignment.TopStart
            ) {
                // The factory runs once each time this view enters composition, and there is no
                // update lambda. Later config changes therefore do not reach the WebView's
                // settings, user agent or loaded URL.
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            // The autofill-importance API exists only from Android O. The flag
                            // excludes the WebView and all its descendants from autofill services.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS)
                            }

                            // JavaScript and DOM storage are enabled for the exam page. File
                            // access, content access, file-URL access, extra windows and
                            // script-opened windows are all switched off below, and form and
                            // password saving are disabled.
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            settings.saveFormData = false
                            settings.savePassword = false
                            settings.allowFileAccess = false
                            settings.allowContentAccess = false
                            settings.allowFileAccessFromFileURLs = false
                            settings.allowUniversalAccessFromFileURLs = false
                            settings.setSupportMultipleWindows(false)
                            settings.javaScriptCanOpenWindowsAutomatically = false
                            // Pinch zoom stays available while the on-screen zoom buttons are
                            // hidden. Overview mode together with a wide viewport scales wide
                            // pages to fit the screen width.
                            settings.builtInZoomControls = true
                            settings.displayZoomControls = false
                            settings.loadWithOverviewMode = true
                            settings.useWideViewPort = true
                            // Compatibility mode allows some passive insecure content on HTTPS
                            // pages while blocking active mixed content such as scripts.
                            settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

                            // The configured token is appended after a space to the stock user
                            // agent, so the server sees the normal WebView identity followed by
                            // this app's marker.
                            settings.userAgentString = settings.userAgentString + " " + config.customUserAgent

                            // Consuming the long press suppresses the text selection and context
                            // menu that copy and paste depend on. Haptic feedback is turned off so
                            // the suppressed press gives no vibration.
                            if (config.blockCopyPaste) {
                                isLongClickable = false
                                setOnLongClickListener { true }
                                isHapticFeedbackEnabled = false
                            }

                            // Both clients receive the same state holders this composable reads,
                            // so any write they make to them recomposes the screen.
                            webChromeClient = ExamBrowserWebChromeClient(loadProgress, isLoading)
                            webViewClient = ExamBrowserWebViewClient(
                                latestConfig = latestConfig,
                                blockedBannerUrl = blockedBannerUrl,
                                latestOnBlockedNavigation = latestOnBlockedNavigation,
                                lastValidExamUrl = lastValidExamUrl,
                                hasPageLoadError = hasPageLoadError,
                                isLoading = isLoading,
                                config = config,
                                onPageLoadFailed = onPageLoadFailed,
                                lastManualReloadAtMs = lastManualReloadAtMs
                            )
                            // The initial URL is validated before loading. A valid URL is stored
                            // as the last valid exam URL and loaded; an invalid one never reaches
                            // loadUrl, raises the error curtain and is reported with the code
                            // "URL_INVALID".
                            if (UrlSecurityValidator.isValidExamUrl(config.examUrl)) {
                                lastValidExamUrl.value = config.examUrl
                                loadUrl(config.examUrl)
                            } else {
                                hasPageLoadError.value = true
                                onPageLoadFailed(config.examUrl, "URL_INVALID")
                            }
                            // The reference is published last, after both clients and the first
                            // load are in place. The focus effect and performSafeReload only ever
                            // see a fully configured view.
                            webViewRef.value = this
                        }
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.White)
                        .testTag("exam_webview")
                )

                // The error curtain lives inside the page Box, so it covers only the page area and
                // leaves the top bar's reload and exit buttons reachable. Its primary action
                // forces a target load. While pinned, its secondary action opens the in-app Wi-Fi
                // info; otherwise it opens the Wi-Fi settings callback.
                if (hasPageLoadError.value) {
                    ExamBlockingCurtain(
                        icon = Icons.Filled.Cancel,
                        title = "Halaman Ujian Tidak Dapat Dimuat",
                        description = stringResource(R.string.exam_network_off_track),
                        accentColor = crimsonViolation,
                        primaryActionLabel = "Coba Muat Ulang",
                        onPrimaryAction = {
                            performSafeReload(
                                onRefreshNetworkStatus = onRefreshNetworkStatus,
                                config = config,
                                webViewRef = webViewRef,
                                hasPageLoadError = hasPageLoadError,
                                lastValidExamUrl = lastValidExamUrl,
                                blockedBannerUrl = blockedBannerUrl,
                                isLoading = isLoading,
                                loadProgress = loadProgress,
                                lastManualReloadAtMs = lastManualReloadAtMs,
                                forceLoadTarget = true
                            )
                        },
                        secondaryActionLabel = if (isInLockTaskMode) {
                            "Info Jaringan & Wi-Fi"
                        } else {
                            stringResource(R.string.gate_wifi_settings)
                        },
                        onSecondaryAction = if (isInLockTaskMode) onOpenWifiInfo else onOpenWifiSettings
                    )
                }
            }
        }

        // Shown when kiosk pinning is required but not active. It is suppressed while
        // examState.isAllowingWifiPanel is true.
        if (config.kioskLockTaskEnabled && !isInLockTaskMode && !examState.isAllowingWifiPanel) {
            ExamBlockingCurtain(
                icon = Icons.Filled.Lock,
                title = "Mode Semat Layar Wajib Aktif",
                description = "Aktifkan penguncian layar penuh (Mode Semat) agar notifikasi atas dan aplikasi lain diblokir total selama ujian berlangsung.",
                accentColor = amberAlert,
                primaryActionLabel = "Aktifkan Kunci Layar",
                onPrimaryAction = onRequestLockTask
            )
        }

        // The multi-window curtain takes precedence. The focus curtain is in the else branch, and
        // the SSID and mirroring curtains also check !isInMultiWindow, so split screen shows this
        // message instead of those. The virtual-environment and proctor curtains are still drawn
        // over it.
        if (isInMultiWindow) {
            ExamBlockingCurtain(
                icon = Icons.Filled.Warning,
                title = stringResource(R.string.exam_lockout_split_title),
                description = "xambels melarang tampilan Split-Screen atau jendela mengambang. Kembalikan ke layar penuh untuk melanjutkan ujian.",
                accentColor = crimsonViolation
            )
        } else if ((!config.kioskLockTaskEnabled || isInLockTaskMode) && !hasWindowFocus && !examState.isAllowingWifiPanel && !isInMultiWindow) {
            // Shown only when pinning is not required or is already active, so it never stacks on
            // the pinning curtain. For example, with pinning required, not pinned and no focus,
            // only the pinning curtain appears.
            ExamBlockingCurtain(
                icon = Icons.Filled.Shield,
                title = "Layar Soal Disembunyikan",
                description = "Terdeteksi pop-up, notifikasi, atau aplikasi di atas layar ujian. Tutup jendela lain untuk kembali ke soal.",
                accentColor = deepNavy
            )
        }

        // The description lists the allowed SSIDs comma-separated, and the single action opens
        // Wi-Fi settings even while pinned.
        if (isMismatch && !isInMultiWindow) {
            ExamBlockingCurtain(
                icon = Icons.Filled.WifiOff,
                title = stringResource(R.string.exam_lockout_ssid_title),
                description = "Perangkat harus tetap terhubung ke Wi-Fi ujian: " +
                    config.allowedSsids.joinToString(", ") +
                    ". Buka Setting Wi-Fi untuk menyambung kembali.",
                accentColor = amberAlert,
                primaryActionLabel = stringResource(R.string.gate_wifi_settings),
                onPrimaryAction = onOpenWifiSettings
            )
        }

        // The text is the device's mirroring reason, or a fallback, followed by fixed
        // instructions. The curtain has no action and disappears only when mirroringBlocked turns
        // false.
        if (mirroringBlocked && !isInMultiWindow) {
            ExamBlockingCurtain(
                icon = Icons.Filled.CastConnected,
                title = "Proyeksi / Mirroring Layar Terdeteksi",
                description = (deviceIntegrity.mirroringReason
                    ?: "Layar eksternal atau mirroring terdeteksi.") +
                    " Matikan fitur Cast, Miracast, HDMI, atau scrcpy untuk kembali ke soal.",
                accentColor = crimsonViolation
            )
        }

        // Drawn regardless of multi-window state and without any action, so it stays until
        // deviceIntegrity or the config changes.
        if (virtualEnvBlocked) {
            ExamBlockingCurtain(
                icon = Icons.Filled.PhoneAndroid,
                title = "Perangkat Virtual / Emulator Diblokir",
                description = (deviceIntegrity.virtualReason
                    ?: "Lingkungan virtual terdeteksi.") +
                    " Ujian hanya diizinkan pada perangkat HP fisik asli.",
                accentColor = crimsonViolation
            )
        }

        // Drawn last so it sits above every other curtain. Without a reason from the session
        // state, a default message is used.
        if (examState.isLockedByViolations) {
            ProctorUnlockCurtain(
                reason = examState.lockoutReason
                    ?: "Terlalu banyak pelanggaran keamanan terdeteksi.",
                onUnlock = onUnlockViolationCurtain,
                onPressExit = onPressExitButton
            )
        }
    }
}

// Reloads the current page when it is usable, otherwise loads the resolved exam target URL.
private fun performSafeReload(
    onRefreshNetworkStatus: () -> Unit,
    config: ExamConfig,
    webViewRef: MutableState<WebView?>,
    hasPageLoadError: MutableState<Boolean>,
    lastValidExamUrl: MutableState<String>,
    blockedBannerUrl: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    loadProgress: MutableIntState,
    lastManualReloadAtMs: MutableState<Long>,
    forceLoadTarget: Boolean
) {
    // A network refresh is requested first, even when no WebView exists yet and the function
    // returns on the next line.
    onRefreshNetworkStatus()
    val webView = webViewRef.value ?: return
    // The error flag is captured before it is cleared below, because the branch choice depends on
    // the state from before this call.
    val hadError = hasPageLoadError.value
    val currentUrl = webView.url
    // The target is resolved from the URL the view showed before stopLoading. The policy chooses
    // among that URL, the last valid exam URL and the configured exam URL.
    val target = ExamWebReloadPolicy.resolveReloadTarget(
        currentWebUrl = currentUrl,
        lastValidExamUrl = lastValidExamUrl.value,
        examUrl = config.examUrl
    )

    // State is reset before any load starts. This clears the error curtain and banner, and
    // progress 10 with loading true meets the 1..99 rule, so the bar shows at once.
    hasPageLoadError.value = false
    blockedBannerUrl.value = null
    isLoading.value = true
    loadProgress.intValue = 10
    // The timestamp is recorded for every attempt, including ones whose target then fails
    // validation.
    lastManualReloadAtMs.value = SystemClock.elapsedRealtime()

    // Stops any load in progress before a new load or reload is issued.
    webView.stopLoading()
    // Branches are checked in order: a forced load first, then a target load when the previous
    // state had an error or the current URL is unusable, and otherwise a plain reload. For
    // example, with no prior error, a usable URL and force off, the page is simply reloaded.
    when {
        forceLoadTarget -> {
            if (UrlSecurityValidator.isValidExamUrl(target)) {
                webView.loadUrl(target)
            } else {
                // An invalid target restores the error curtain and clears loading, which also
                // hides the progress bar even though progress stays at 10.
                hasPageLoadError.value = true
                isLoading.value = false
            }
        }
        hadError || !ExamWebReloadPolicy.isUsableExamWebUrl(currentUrl) -> {
            if (UrlSecurityValidator.isValidExamUrl(target)) {
                webView.loadUrl(target)
            } else {
                hasPageLoadError.value = true
                isLoading.value = false
            }
        }
        else -> webView.reload()
    }
}

/**
 * Draws a near-opaque full-screen backdrop with a centered card for one blocking condition. A
 * button appears only when both its label and its action are non-null, so passing only one of a
 * pair shows no button.
 */
@Composable
private fun ExamBlockingCurtain(
    icon: ImageVector,
    title: String,
    description: String,
    accentColor: Color,
    primaryActionLabel: String? = null,
    onPrimaryAction: (() -> Unit)? = null,
    secondaryActionLabel: String? = null,
    onSecondaryAction: (() -> Unit)? = null
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(deepNavy.copy(alpha = 0.97f))
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        // The width cap keeps the card narrow on tablets, while on phones it fills the width left
        // inside the 24dp padding.
        Card(
            modifier = Modifier.widthIn(max = 420.dp),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(2.dp, accentColor)
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Icon(icon, contentDescription = null, tint = accentColor, modifier = Modifier.size(48.dp))
                Text(
                    text = title,
                    style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
                if (primaryActionLabel != null && onPrimaryAction != null) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Button(
                        onClick = onPrimaryAction,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Text(primaryActionLabel)
                    }
                }
                if (secondaryActionLabel != null && onSecondaryAction != null) {
                    OutlinedButton(
                        onClick = onSecondaryAction,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Text(secondaryActionLabel)
                    }
                }
            }
        }
    }
}

/**
 * Collects a student id and a proctor code and passes both to onUnlock together with a result
 * callback. A null result counts as success and clears the fields; any other value is shown as the
 * error under the code field. The unlock button is enabled only when the trimmed id has at least 3
 * characters and the code is not blank; for example, " ab " trims to "ab" and keeps it disabled.
 */
@Composable
private fun ProctorUnlockCurtain(
    reason: String,
    onUnlock: (String, String, (String?) -> Unit) -> Unit,
    onPressExit: () -> Unit
) {
    // The fields are remembered inside the curtain, so they start empty again whenever the curtain
    // leaves and re-enters composition.
    val studentId = remember { mutableStateOf("") }
    val proctorPass = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xF52A2122))
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier.widthIn(max = 440.dp),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(2.dp, crimsonViolation)
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Icon(Icons.Filled.Lock, contentDescription = null, tint = crimsonViolation, modifier = Modifier.size(48.dp))
                Text(
                    text = stringResource(R.string.exam_lockout_title),
                    style = MaterialTheme.typography.headlineSmall,
                    color = crimsonViolation,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = reason,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = "Diisi oleh Pengawas Ruang untuk mencatat pelanggaran ke Web Admin dan membuka layar soal.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )

                // Editing either field clears any earlier error message.
                OutlinedTextField(
                    value = studentId.value,
                    onValueChange = {
                        studentId.value = it
                        errorMessage.value = null
                    },
                    label = { studentIdLabel() },
                    leadingIcon = { studentIdLeadingIcon() },
                    modifier = Modifier.fillMaxWidth().testTag("proctor_unlock_student_id_input"),
                    singleLine = true
                )

                // The code is masked, and its error styling and supporting text follow
                // errorMessage.
                OutlinedTextField(
                    value = proctorPass.value,
                    onValueChange = {
                        proctorPass.value = it
                        errorMessage.value = null
                    },
                    label = { proctorPassLabel() },
                    leadingIcon = { proctorPassLeadingIcon() },
                    modifier = Modifier.fillMaxWidth().testTag("proctor_unlock_input"),
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    isError = errorMessage.value != null,
                    supportingText = errorMessage.value?.let { msg -> { Text(msg) } }
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel calls the exit callback; it does not dismiss the curtain or unlock
                    // the exam.
                    Button(
                        onClick = onPressExit,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant,
                            contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    ) {
                        cancelButtonLabel()
                    }
                    // onUnlock receives the raw, untrimmed field values; trimming is applied only
                    // to the enabled check.
                    Button(
                        onClick = {
                            onUnlock(studentId.value, proctorPass.value) { result ->
                                if (result != null) {
                                    // On failure the entered values are kept, so the proctor can
                                    // correct them and retry.
                                    errorMessage.value = result
                                } else {
                                    // On success the fields are cleared. The curtain itself goes
                                    // away only when the caller sets isLockedByViolations to
                                    // false.
                                    studentId.value = ""
                                    proctorPass.value = ""
                                    errorMessage.value = null
                                }
                            }
                        },
                        modifier = Modifier.weight(1.4f).testTag("proctor_unlock_button"),
                        enabled = studentId.value.trim().length >= 3 && proctorPass.value.isNotBlank()
                    ) {
                        unlockButtonLabel()
                    }
                }
            }
        }
    }
}

/**
 * Small composables passed as slot content for the unlock fields and buttons.
 */
@Composable
private fun studentIdLabel() {
    Text("ID Siswa")
}

@Composable
private fun studentIdLeadingIcon() {
    Icon(Icons.Filled.Person, contentDescription = null)
}

@Composable
private fun proctorPassLabel() {
    Text("Kode Proktor")
}

@Composable
private fun proctorPassLeadingIcon() {
    Icon(Icons.Filled.Lock, contentDescription = null)
}

@Composable
private fun cancelButtonLabel() {
    Text("Batal")
}

@Composable
private fun unlockButtonLabel() {
    Text("Buka Soal")
}
