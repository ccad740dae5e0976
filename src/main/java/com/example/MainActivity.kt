/*
 * Runs the exam shell: one Compose tree shows the splash, student gate or exam browser according
 * to the view model's destination, and layers the exit-password, proctor re-entry, exam Wi-Fi and
 * encrypted-SEB password dialogs on top. During an ExamSession the lifecycle callbacks read the
 * same view model flows to reapply immersive mode, Do Not Disturb and lock task, and to record
 * violations. The grace deadlines and IME flags held as fields are passed to
 * ExamFocusGuardPolicy.evaluateFocusLoss when the window loses focus; that can schedule one
 * delayed confirmation job. Regaining focus, resuming, a leave hint, entering multi-window or
 * destruction cancels that job. Share and open intents reach the SEB import path from both
 * onCreate and onNewIntent.
 */
package com.example

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.example.security.ExamFocusGuardPolicy
import com.example.security.KioskController
import com.example.ui.AppDestination
import com.example.ui.ExamViewModel
import com.example.ui.components.ExamNetworkStatusDialog
import com.example.ui.components.ExitPasswordDialog
import com.example.ui.components.ProctorEntryVerificationDialog
import com.example.ui.screens.ExamBrowserScreen
import com.example.ui.screens.SplashLoadingScreen
import com.example.ui.screens.StudentGateScreen
import com.example.ui.theme.ExamShieldTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Obtained through the viewModels delegate, so the same instance survives configuration
     * changes; every callback below reads its StateFlow values directly, not through Compose.
     */
    internal val viewModel: ExamViewModel by viewModels()
    /**
     * Compose state so ExamBrowserScreen recomposes when focus changes; it starts as true, so
     * nothing counts as lost focus before the first onWindowFocusChanged.
     */
    internal var hasWindowFocusState by mutableStateOf(true)
    /**
     * Set by refreshActivitySecurityStates and onMultiWindowModeChanged, and read by both the gate
     * and the exam screens.
     */
    private var isInMultiWindowState by mutableStateOf(false)
    internal var isInLockTaskModeState by mutableStateOf(false)
    /**
     * Both permission snapshots are refreshed only in onCreate and onResume, so a grant made in
     * Settings shows once the user returns to the activity.
     */
    private var hasDndAccessState by mutableStateOf(false)
    private var hasOverlayAccessState by mutableStateOf(false)
    /**
     * A plain field, not Compose state; only its current value at focus-loss time matters, where
     * it is passed to the guard policy.
     */
    internal var isImeVisible = false
    internal var lastImeHeightPx = 0
    /**
     * Like the two deadlines below, it is on the SystemClock.elapsedRealtime clock and is compared
     * by the guard policy against the same now value; the 0L default lies in the past.
     */
    internal var imeTransitionGraceUntilMs: Long = 0L
    internal var dialogDismissGraceUntilMs: Long = 0L
    /**
     * onResume only ever extends this with maxOf, so a longer grace already set is never
     * shortened.
     */
    internal var examEntryGraceUntilMs: Long = 0L
    internal var wasAnyAllowedDialogOpen = false
    /**
     * Set 15 s ahead when a system pinning prompt is expected and reset to 0L as soon as lock task
     * is seen active; it only counts while not pinned.
     */
    internal var awaitingLockTaskPromptUntilMs: Long = 0L
    // Track whether we have been pinned at any point during this Activity's life
    internal var wasPinnedPreviously: Boolean = false
    // Job konfirmasi focus-loss yang tertunda; dibatalkan bila fokus kembali.
    private var pendingFocusLossJob: kotlinx.coroutines.Job? = null

    /**
     * Order matters: edge-to-edge and autofill exclusion are set, the security snapshot is taken,
     * and the launch intent is handled, all before setContent builds the first frame.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        )
        // Fitur password autofill Android: cegah browser & IME menyimpan credential ke Google.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Excludes the whole decor view and every descendant from autofill, which covers the
            // password fields in the dialogs below.
            window.decorView.importantForAutofill =
                android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }
        // Filled before setContent so the first composition already shows the real multi-window,
        // lock-task and permission values.
        refreshActivitySecurityStates()
        // Proses intent awal (mis. user membuka file .seb pertama kali)
        handleIncomingSebIntent(intent)

        setContent {
            ExamShieldTheme {
                // The State object is kept, not only its delegate, because the effects below
                // receive it and can read .value later instead of a value captured at launch.
                val destinationState = viewModel.destination.collectAsStateWithLifecycle()
                val destination by destinationState
                val configState = viewModel.config.collectAsStateWithLifecycle()
                val config by configState
                val networkStatus by viewModel.networkStatus.collectAsStateWithLifecycle()
                val deviceIntegrity by viewModel.deviceIntegrity.collectAsStateWithLifecycle()
                val serverPingState by viewModel.serverPingState.collectAsStateWithLifecycle()
                val lastExitRecord by viewModel.lastExitRecord.collectAsStateWithLifecycle()
                val recentSecurityEvents by viewModel.recentSecurityEvents.collectAsStateWithLifecycle()
                val examStateState = viewModel.examState.collectAsStateWithLifecycle()
                val examState by examStateState
                val showExitPasswordDialog by viewModel.showExitPasswordDialog.collectAsStateWithLifecycle()
                val exitPasswordError by viewModel.exitPasswordError.collectAsStateWithLifecycle()
                val showExamWifiDialog by viewModel.showExamWifiDialog.collectAsStateWithLifecycle()
                val showProctorEntryDialog by viewModel.showProctorEntryDialog.collectAsStateWithLifecycle()
                val proctorDialogError by viewModel.proctorDialogError.collectAsStateWithLifecycle()
                val isProctorSubmitting by viewModel.isProctorSubmitting.collectAsStateWithLifecycle()
                val snackbarMessageState = viewModel.snackbarMessage.collectAsStateWithLifecycle()
                val snackbarMessage by snackbarMessageState
                val shouldFinishAppState = viewModel.shouldFinishApp.collectAsStateWithLifecycle()
                val shouldFinishApp by shouldFinishAppState
                val pendingEncryptedSebUri by viewModel.pendingEncryptedSebUri.collectAsStateWithLifecycle()
                val splashLoadingMessage by viewModel.splashLoadingMessage.collectAsStateWithLifecycle()
                val splashLoadingProgress by viewModel.splashLoadingProgress.collectAsStateWithLifecycle()
                val hasStagedPem by viewModel.hasStagedPem.collectAsStateWithLifecycle()

                val snackbarHostState = remember { SnackbarHostState() }
                val density = LocalDensity.current
                // The keyboard's bottom inset in pixels, 0 when hidden; each change recomposes and
                // restarts the effect below with the new height.
                val imeBottomPx = WindowInsets.ime.getBottom(density)
                LaunchedEffect(imeBottomPx) {
                    applyImeVisibilityUpdate(imeBottomPx)
                }

                val isInActiveExam = destination == AppDestination.ExamSession
                // This is the same condition as isShowingAllowedInAppDialog, which the focus
                // callback uses, so both must list the same dialogs.
                val anyAllowedDialogOpen = showExitPasswordDialog ||
                    showProctorEntryDialog ||
                    showExamWifiDialog ||
                    pendingEncryptedSebUri != null
                LaunchedEffect(anyAllowedDialogOpen) {
                    applyDialogDismissGrace(anyAllowedDialogOpen)
                }

                LaunchedEffect(destination) {
                    applyStatusBarAppearance(destinationState)
                }

                // Restarts whenever any of the four keys changes; the previous run is cancelled
                // first. The helper then gets the live config and exam state holders.
                LaunchedEffect(
                    destination,
                    config.antiScreenshotEnabled,
                    config.kioskLockTaskEnabled,
                    examState.isAllowingWifiPanel
                ) {
                    applyKioskSecureState(isInActiveExam, configState, examStateState)
                }

                // Keyed on entering or leaving the exam and on the kiosk setting, so a running
                // poll is cancelled and relaunched when either flips.
                LaunchedEffect(isInActiveExam, config.kioskLockTaskEnabled) {
                    pollLockTaskState(isInActiveExam, configState)
                }

                LaunchedEffect(shouldFinishApp) {
                    handleFinishApp(shouldFinishAppState)
                }

                // Keys are compared by equality, so an identical message emitted twice in a row
                // does not restart this effect.
                LaunchedEffect(snackbarMessage) {
                    handleSnackbarMessage(snackbarHostState, snackbarMessageState)
                }

                Scaffold(
                    snackbarHost = { SnackbarHost(snackbarHostState) }
                ) { _ ->
                    Box(
                        modifier = Modifier.fillMaxSize()
                    ) {
                        when (destination) {
                            AppDestination.Loading -> {
                                SplashLoadingScreen(
                                    loadingMessage = splashLoadingMessage,
                                    progress = splashLoadingProgress,
                                    customSplashPath = config.brandingSplashPath,
                                    brandingVersion = config.brandingVersion,
                                    institutionName = config.institutionName,
                                    customFooterText = config.brandingFooterText
                                )
                            }
                            AppDestination.StudentGate -> {
                                StudentGateScreen(
                                    config = config,
                                    networkStatus = networkStatus,
                                    deviceIntegrity = deviceIntegrity,
                                    serverPingState = serverPingState,
                                    lastExitRecord = lastExitRecord,
                                    recentSecurityEvents = recentSecurityEvents,
                                    isMultiWindowActive = isInMultiWindowState,
                                    hasDndAccess = hasDndAccessState,
                                    hasOverlayAccess = hasOverlayAccessState,
                                    onStartSecureExamClick = { viewModel.requestStartExamSession() },
                                    onOpenWifiSettingsClick = { KioskController.openWifiSettings(this@MainActivity) },
                                    onOpenDndSettingsClick = { KioskController.openNotificationPolicySettings(this@MainActivity) },
                                    onOpenOverlaySettingsClick = { KioskController.openOverlaySettings(this@MainActivity) },
                                    onUploadSebClick = { uri -> viewModel.importSebFileFromFrontGate(uri) },
                                    onOpenExitPasswordDialog = { viewModel.openExitPasswordDialog() },
                                    onRefreshNetwork = { viewModel.refreshNetwork() },
                                    hasStagedPem = hasStagedPem
                                )
                            }
                            AppDestination.ExamSession -> {
                                ExamBrowserScreen(
                                    config = config,
                                    networkStatus = networkStatus,
                                    deviceIntegrity = deviceIntegrity,
                                    examState = examState,
                                    isInMultiWindow = isInMultiWindowState,
                                    isInLockTaskMode = isInLockTaskModeState,
                                    hasWindowFocus = hasWindowFocusState || showExitPasswordDialog || showExamWifiDialog,
                                    onRequestLockTask = { requestLockTaskWithPromptGrace() },
                                    onOpenWifiInfo = { viewModel.openExamWifiDialog() },
                                    onOpenWifiSettings = {
                                        if (KioskController.isInLockTaskMode(this@MainActivity)) {
                                            viewModel.openExamWifiDialog()
                                        } else {
                                            viewModel.markOpeningWifiPanel(true)
                                            KioskController.openWifiSettings(this@MainActivity)
                                        }
                                    },
                                    onRefreshNetworkStatus = { viewModel.refreshExamWifiStatusOnly() },
                                    onPressExitButton = { viewModel.openExitPasswordDialog() },
                                    onBlockedNavigation = { attemptedUrl ->
                                        viewModel.recordBlockedNavigation(attemptedUrl)
                                    },
                                    onPageLoadFailed = { failedUrl, errorDescription ->
                                        viewModel.recordPageLoadFailure(failedUrl, errorDescription)
                                    },
                                    onSsidMismatchDetected = { detailMessage ->
                                        viewModel.recordExamViolation("SSID_MISMATCH", detailMessage)
                                    },
                                    onScreenMirroringDetected = { detailMessage ->
                                        viewModel.recordExamViolation("SCREEN_MIRRORING_DETECTED", detailMessage)
                                    },
                                    onUnlockViolationCurtain = { studentId, pass, onResult ->
                                        viewModel.submitProctorUnlockInExam(studentId, pass, onResult)
                                    }
                                )
                            }
                        }

                        if (showExamWifiDialog) {
                            // Its settings action only refreshes the Wi-Fi status, so the exam
                            // activity stays in the foreground.
                            ExamNetworkStatusDialog(
                                config = config,
                                networkStatus = networkStatus,
                                onOpenWifiSettingsClick = {
                                    viewModel.refreshExamWifiStatusOnly()
                                },
                                onDismissRequest = { viewModel.dismissExamWifiDialog() }
                            )
                        }

                        if (showExitPasswordDialog) {
                            ExitPasswordDialog(
                                isImportedSeb = config.sebImported,
                                errorMessage = exitPasswordError,
                                onDismissRequest = { viewModel.dismissExitPasswordDialog() },
                                onConfirmExitClick = { enteredPass ->
                                    viewModel.submitExitPassword(enteredPass)
                                }
                            )
                        }

                        if (showProctorEntryDialog) {
                            ProctorEntryVerificationDialog(
                                pendingSummary = config.pendingViolationSummary,
                                pendingCount = config.pendingViolationCount,
                                errorMessage = proctorDialogError,
                                isSubmitting = isProctorSubmitting,
                                onDismiss = { viewModel.dismissProctorEntryDialog() },
                                onConfirm = { submittedStudentId, submittedEntryPassword ->
                                    viewModel.submitProctorReentry(submittedStudentId, submittedEntryPassword)
                                }
                            )
                        }

                        // Dialog kata sandi untuk file SEB terenkripsi.
                        if (pendingEncryptedSebUri != null) {
                            // The remember sits inside the if, so the typed password is discarded
                            // when the dialog leaves composition and starts empty the next time a
                            // URI is pending.
                            var sebPass by remember { mutableStateOf("") }
                            AlertDialog(
                                onDismissRequest = { viewModel.dismissEncryptedSebPasswordDialog() },
                                confirmButton = {
                                    Button(
                                        onClick = { viewModel.submitEncryptedSebPassword(sebPass) },
                                        enabled = sebPass.isNotEmpty(),
                                    ) { Text("Buka File") }
                                },
                                dismissButton = {
                                    TextButton(onClick = { viewModel.dismissEncryptedSebPasswordDialog() }) {
                                        Text("Batal")
                                    }
                                },
                                title = { Text("File SEB Terenkripsi") },
                                text = {
                                    OutlinedTextField(
                                        value = sebPass,
                                        onValueChange = { sebPass = it },
                                        modifier = Modifier.fillMaxWidth(),
                                        label = { Text("Kata sandi") },
                                        visualTransformation = PasswordVisualTransformation(),
                                        singleLine = true,
                                    )
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * With launchMode singleTop or singleTask, a second share while running arrives here instead
     * of in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, getIntent would keep returning the launch intent;
        // handleIncomingSebIntent may later replace this one with ACTION_MAIN.
        setIntent(intent) // wajib: simpan intent baru agar getIntent() konsisten
        handleIncomingSebIntent(intent)
    }

    /**
     * Ekstrak URI dari intent ACTION_SEND / ACTION_VIEW lalu kirim ke ViewModel.
     *
     * Terpanggil dari dua jalur:
     *  • onCreate  — saat app pertama kali dibuka via "Share / Open with"
     *  • onNewIntent — saat app sudah berjalan dan user share file .seb lagi
     */
    private fun handleIncomingSebIntent(incoming: Intent?) {
        // Each exit below is a silent return: no action match, no URI, no scheme or a non-local
        // scheme means nothing is imported.
        if (incoming == null) return

        // Only the first URI is taken. For example, an ACTION_SEND with no EXTRA_STREAM but a
        // clipData holding two items imports the first item's URI only.
        val sourceUri: Uri? = when (incoming.action) {
            Intent.ACTION_SEND -> {
                // Ditrigger dari "Share" / "Open with" → URI ada di EXTRA_STREAM
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    incoming.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    incoming.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                }
                    ?: incoming.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
            }
            Intent.ACTION_VIEW -> {
                // Ditrigger dari "Buka dengan" / file manager → URI ada di data
                incoming.data ?: incoming.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
            }
            else -> null
        }

        if (sourceUri == null) return

        // Lowercased before comparison, so "CONTENT" or "File" pass; http, https and schemeless
        // URIs stop here.
        val scheme = sourceUri.scheme?.lowercase() ?: return
        if (scheme != "content" && scheme != "file") return

        viewModel.importSebFileFromExternalIntent(sourceUri)
        // Replaced after a successful hand-off, so later reads of getIntent no longer see the
        // share or open action.
        setIntent(Intent(Intent.ACTION_MAIN)) // reset intent
    }

    /**
     * Returning true consumes both the down and the up event, so these keys never reach the
     * system. This happens only during an exam and only while none of the three input dialogs is
     * open; the encrypted-SEB dialog is not in that list.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val isInActiveExam = viewModel.destination.value == AppDestination.ExamSession
        val isInputDialogOpen = viewModel.showExitPasswordDialog.value ||
            viewModel.showProctorEntryDialog.value ||
            viewModel.showExamWifiDialog.value
        if (isInActiveExam && !isInputDialogOpen) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_MENU,
                KeyEvent.KEYCODE_SEARCH,
                KeyEvent.KEYCODE_APP_SWITCH,
                KeyEvent.KEYCODE_ASSIST,
                KeyEvent.KEYCODE_VOICE_ASSIST -> {
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Any earlier focus-loss job is cancelled first, because returning to the activity means the
     * departure is over before it could be confirmed.
     */
    override fun onResume() {
        super.onResume()
        // User sudah kembali ke ujian: batalkan job konfirmasi focus-loss yang tertunda.
        cancelPendingFocusLossViolation()
        refreshActivitySecurityStates()
        viewModel.markOpeningWifiPanel(false)
        viewModel.refreshNetwork()
        // Kembalikan mode layar penuh jika sedang ujian
        if (viewModel.destination.value == AppDestination.ExamSession) {
            // Fokus grace untuk memberi waktu transisi saat kembali ke Activity.
            examEntryGraceUntilMs = maxOf(examEntryGraceUntilMs, SystemClock.elapsedRealtime() + 2_000L)
            if (!isInLockTaskModeState) {
                // Reset pinned flag on fresh arming so we can detect re-disengages later
                wasPinnedPreviously = false
            }
            KioskController.applyImmersiveMode(this, true)

            KioskController.enableExamDoNotDisturb(this)
            KioskController.attachTopStatusBarShield(this)

            // Pasang kembali kunci lock-task bila hilang secara diam-diam.
            if (viewModel.config.value.kioskLockTaskEnabled) {
                // Requests lock task on every exam resume while the kiosk setting is on; that also
                // starts the 15 s prompt grace when a system prompt is expected.
                requestLockTaskWithPromptGrace()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Outside an exam, pausing has no effect.
        if (viewModel.destination.value != AppDestination.ExamSession) return

        // Paksa Activity kembali ke paling depan tanpa finish().
        if (!viewModel.examState.value.isAllowingWifiPanel && !viewModel.shouldFinishApp.value) {
            KioskController.forceBringToFront(this)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Lock-task state is reread on every focus change, in either direction, and seeing it
        // active clears the pending-prompt deadline.
        hasWindowFocusState = hasFocus
        isInLockTaskModeState = KioskController.isInLockTaskMode(this)
        if (isInLockTaskModeState) {
            wasPinnedPreviously = true
            awaitingLockTaskPromptUntilMs = 0L
        }
        val isInActiveExam = viewModel.destination.value == AppDestination.ExamSession
        if (isInActiveExam) {
            if (hasFocus) {
                cancelPendingFocusLossViolation()
                KioskController.applyImmersiveMode(this, true)
            } else {
                val now = SystemClock.elapsedRealtime()
                // Kebijakan guard menentukan apakah focus-loss ini perlu dikonfirmasi
                val decision = ExamFocusGuardPolicy.evaluateFocusLoss(
                    now,
                    !isInLockTaskModeState && now < awaitingLockTaskPromptUntilMs,
                    viewModel.config.value.kioskLockTaskEnabled && !isInLockTaskModeState && !wasPinnedPreviously,
                    examEntryGraceUntilMs,
                    dialogDismissGraceUntilMs,
                    imeTransitionGraceUntilMs,
                    isImeVisible,
                    isShowingAllowedInAppDialog(),
                    viewModel.examState.value.isAllowingWifiPanel,
                    viewModel.shouldFinishApp.value
                )
                // Any other decision records nothing here; only ScheduleConfirmation starts a
                // delayed job.
                if (decision is ExamFocusGuardPolicy.FocusLossDecision.ScheduleConfirmation) {
                    scheduleFocusLossConfirmation(decision.delayMs)
                }
            }
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // The pending confirmation is dropped; during an exam this path records its own violation
        // instead.
        cancelPendingFocusLossViolation()
        // Catat percobaan keluar lewat Home / Recents / notifikasi.
        val isInActiveExam = viewModel.destination.value == AppDestination.ExamSession
        // Same exemptions as onPause: an allowed Wi-Fi panel trip or a finishing app records
        // nothing and is not brought back.
        if (isInActiveExam && !viewModel.examState.value.isAllowingWifiPanel && !viewModel.shouldFinishApp.value) {
            viewModel.recordExamViolation(
                "NOTIFICATION_ESCAPE_ATTEMPT",
                "Percobaan keluar ke aplikasi lain (Home/Recents/Notifikasi) saat ujian berlangsung."
            )
            // Setelah catat violation, paksa app kembali ke depan segera.
            KioskController.forceBringToFront(this)
        }
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: android.content.res.Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        // Updated in all modes so the gate screen can warn before the exam starts; only an active
        // exam records a violation.
        isInMultiWindowState = isInMultiWindowMode
        if (isInMultiWindowMode && viewModel.destination.value == AppDestination.ExamSession) {
            // Multi-window sendiri sudah berarti kehilangan fokus; batalkan job
            // konfirmasi agar tidak tercatat ganda.
            cancelPendingFocusLossViolation()
            viewModel.recordExamViolation(
                "MULTI_WINDOW_DETECTED",
                "Percobaan membuka Split-Screen / Multi-Window selama ujian."
            )
        }
    }

    override fun onDestroy() {
        // The focus job is cancelled and Do Not Disturb and the status bar shield are undone
        // before super.onDestroy.
        cancelPendingFocusLossViolation()
        KioskController.restoreDoNotDisturb(this)
        KioskController.detachTopStatusBarShield(this)
        super.onDestroy()
    }

    /**
     * Meminta Lock Task Mode. Bila belum terpin dan bukan Device Owner, sistem
     * menampilkan prompt konfirmasi, sehingga focus-loss selama 15 detik
     * berikutnya diberi grace.
     */
    internal fun requestLockTaskWithPromptGrace() {
        val isPinnedBeforeRequest = KioskController.isInLockTaskMode(this)
        val requiresSystemPinAck =
            !isPinnedBeforeRequest && !KioskController.isDeviceOwner(this)

        if (requiresSystemPinAck) {
            awaitingLockTaskPromptUntilMs = SystemClock.elapsedRealtime() + 15_000L
        }
        KioskController.enterLockTaskMode(this)
        // Read again after the request; if the mode is not active yet, the 15 s window stays set
        // until onWindowFocusChanged sees pinning.
        isInLockTaskModeState = KioskController.isInLockTaskMode(this)
        if (isInLockTaskModeState) {
            wasPinnedPreviously = true
            awaitingLockTaskPromptUntilMs = 0L
        }
    }

    /**
     * Called from onCreate and onResume only; focus and multi-window callbacks update their own
     * fields directly.
     */
    private fun refreshActivitySecurityStates() {
        isInMultiWindowState = isInMultiWindowMode
        isInLockTaskModeState = KioskController.isInLockTaskMode(this)
        hasDndAccessState = KioskController.hasNotificationPolicyAccess(this)
        hasOverlayAccessState = KioskController.canDrawOverlays(this)
    }

    /**
     * Cek apakah kita sedang menampilkan dialog in-app yang boleh
     * membuat activity kehilangan focus sementara.
     */
    internal fun isShowingAllowedInAppDialog(): Boolean {
        return viewModel.showExitPasswordDialog.value ||
            viewModel.showProctorEntryDialog.value ||
            viewModel.showExamWifiDialog.value ||
            viewModel.pendingEncryptedSebUri.value != null
    }

    /**
     * Batalkan job konfirmasi focus-loss yang masih tertunda.
     */
    internal fun cancelPendingFocusLossViolation() {
        pendingFocusLossJob?.cancel()
        pendingFocusLossJob = null
    }

    /**
     * Cancelling first keeps at most one pending job; the job runs in lifecycleScope, so its
     * lifetime is tied to this activity.
     */
    private fun scheduleFocusLossConfirmation(delayMs: Long) {
        cancelPendingFocusLossViolation()
        pendingFocusLossJob = lifecycleScope.launch { confirmFocusLoss(delayMs) }
    }
}
