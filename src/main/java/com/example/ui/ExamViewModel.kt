/*
 * Drives the exam app's screen flow and security checks, turning repository data and Wi-Fi and
 * integrity monitor readings into StateFlows the UI observes, and acting on user commands. At
 * start the init block runs a splash sequence that checks for an interrupted earlier session, then
 * moves to StudentGate and resumes any queued .seb import. A .seb import decodes the file, checks
 * its publisher signature and applies the config. requestStartExamSession then runs a chain of
 * gates before launchExamSessionNow enters ExamSession and starts an 8-second heartbeat. During
 * the exam, violations raise a counter that locks the session at a configured limit. Each exit
 * path stops the heartbeat, clears the imported .seb flag and asks the app to finish.
 */
package com.example.ui

import android.app.Application
import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AuditDatabase
import com.example.data.ExamConfigRepository
import com.example.data.PersistentExitLogStore
import com.example.data.SebImportOutcome
import com.example.data.SecurityEventEntity
import com.example.model.ExamConfig
import com.example.model.ExamMode
import com.example.model.ExitMethod
import com.example.model.LastExitRecord
import com.example.model.NetworkSsidStatus
import com.example.security.DeviceIntegrityMonitor
import com.example.security.DeviceIntegrityStatus
import com.example.security.KioskController
import com.example.security.PemPublicKeyCodec
import com.example.security.SebDecodeResult
import com.example.security.SebFileCodec
import com.example.security.ServerPingState
import com.example.security.ServerReachabilityChecker
import com.example.security.UrlSecurityValidator
import com.example.security.WifiSsidMonitor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class ExamViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext = application.applicationContext
    private val database = AuditDatabase.getInstance(appContext)
    /**
     * The same store instance is handed to the repository and used here directly for session
     * start, heartbeat and exit records, so both work through one instance.
     */
    internal val exitLogStore = PersistentExitLogStore(appContext)
    internal val repository = ExamConfigRepository(
        appContext,
        database.securityEventDao(),
        database.violationReportDao(),
        database.sebUsageDao(),
        exitLogStore
    )
    /**
     * Both monitors are started in init and stopped in onCleared; networkStatus and
     * deviceIntegrity expose their status flows directly, with no stateIn layer.
     */
    val wifiMonitor = WifiSsidMonitor(appContext)
    val integrityMonitor = DeviceIntegrityMonitor(appContext)

    /**
     * Until a collector starts the upstream, config.value is the default ExamConfig(). Sharing
     * stops 5 s after the last collector leaves, but the last value stays readable. Methods here
     * read config.value synchronously, so they see whatever value was last shared.
     */
    val config: StateFlow<ExamConfig> = repository.configFlow.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        ExamConfig()
    )

    // Nothing in the UI collects the count, so it is shared eagerly for the sync checks to read.
    internal val pendingReportCount: StateFlow<Int> = repository.pendingViolationReportCount.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        0
    )

    val recentSecurityEvents: StateFlow<List<SecurityEventEntity>> = repository.recentSecurityEvents.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList()
    )

    val networkStatus: StateFlow<NetworkSsidStatus> = wifiMonitor.status
    val deviceIntegrity: StateFlow<DeviceIntegrityStatus> = integrityMonitor.status

    /**
     * Starts at Loading, moves to StudentGate when the splash sequence ends and to ExamSession in
     * launchExamSessionNow. The violation and navigation logging methods return early unless it is
     * ExamSession.
     */
    internal val _destination = MutableStateFlow<AppDestination>(AppDestination.Loading)
    val destination: StateFlow<AppDestination> = _destination.asStateFlow()

    /**
     * Filled from the launch-time interrupted-session check or from a password exit during the
     * exam, and cleared by the debug log wipe.
     */
    private val _lastExitRecord = MutableStateFlow<LastExitRecord?>(null)
    val lastExitRecord: StateFlow<LastExitRecord?> = _lastExitRecord.asStateFlow()

    /**
     * Replaced wholesale when a session launches, then updated in place by violations, the Wi-Fi
     * panel flag and proctor unlocks. isLockedByViolations only returns to false through a proctor
     * unlock or a new launch.
     */
    private val _examState = MutableStateFlow(ExamSessionUiState())
    val examState: StateFlow<ExamSessionUiState> = _examState.asStateFlow()

    private val _showExitPasswordDialog = MutableStateFlow(false)
    val showExitPasswordDialog: StateFlow<Boolean> = _showExitPasswordDialog.asStateFlow()

    private val _exitPasswordError = MutableStateFlow<String?>(null)
    val exitPasswordError: StateFlow<String?> = _exitPasswordError.asStateFlow()

    private val _showExamWifiDialog = MutableStateFlow(false)
    val showExamWifiDialog: StateFlow<Boolean> = _showExamWifiDialog.asStateFlow()

    private val _showProctorEntryDialog = MutableStateFlow(false)
    val showProctorEntryDialog: StateFlow<Boolean> = _showProctorEntryDialog.asStateFlow()

    private val _proctorDialogError = MutableStateFlow<String?>(null)
    val proctorDialogError: StateFlow<String?> = _proctorDialogError.asStateFlow()

    /**
     * True while a proctor re-entry check is in flight; dismissProctorEntryDialog refuses to close
     * the dialog meanwhile.
     */
    private val _isProctorSubmitting = MutableStateFlow(false)
    val isProctorSubmitting: StateFlow<Boolean> = _isProctorSubmitting.asStateFlow()

    private val _snackbarMessage = MutableStateFlow<String?>(null)
    val snackbarMessage: StateFlow<String?> = _snackbarMessage.asStateFlow()

    /**
     * Set true by the exit paths after the session state is cleared; consumeFinishApp resets it so
     * that one request is handled once.
     */
    private val _shouldFinishApp = MutableStateFlow(false)
    val shouldFinishApp: StateFlow<Boolean> = _shouldFinishApp.asStateFlow()

    private val _serverPingState = MutableStateFlow<ServerPingState>(ServerPingState.Idle)
    val serverPingState: StateFlow<ServerPingState> = _serverPingState.asStateFlow()

    /**
     * Non-null means the last import needs a password. submitEncryptedSebPassword retries with
     * that password, and dismissEncryptedSebPasswordDialog drops the URI.
     */
    private val _pendingEncryptedSebUri = MutableStateFlow<Uri?>(null)
    val pendingEncryptedSebUri: StateFlow<Uri?> = _pendingEncryptedSebUri.asStateFlow()

    /**
     * Splash text and progress are stepped by the init sequence: progress starts at 0.15, then
     * moves to 0.3, 0.6, 0.9 and 1.0.
     */
    private val _splashLoadingMessage = MutableStateFlow("Menyiapkan keamanan perangkat...")
    val splashLoadingMessage: StateFlow<String> = _splashLoadingMessage.asStateFlow()

    private val _splashLoadingProgress = MutableStateFlow(0.15f)
    val splashLoadingProgress: StateFlow<Float> = _splashLoadingProgress.asStateFlow()

    /**
     * Base64 SPKI from an imported PEM key file. It is held until the rotation password confirms
     * it in submitExitPassword, the exit dialog is dismissed, or a non-PEM import clears it. While
     * it is set, requestStartExamSession opens the exit dialog instead of starting.
     */
    private val _stagedPemPublicKeyB64 = MutableStateFlow<String?>(null)
    val hasStagedPem: StateFlow<Boolean> = _stagedPemPublicKeyB64
        .map { it != null }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Holds a .seb URI that arrived from an external intent before initialized turned true. A
     * later arrival overwrites an earlier one, and the init sequence imports it once StudentGate
     * is shown.
     */
    private var pendingExternalSebUri: Uri? = null
    /**
     * Set after the launch-time exit check and config read; until then external imports are queued
     * rather than run.
     */
    internal var initialized = false
    private var pingJob: Job? = null
    private var syncJob: Job? = null
    private var brandingSyncJob: Job? = null
    /**
     * Wall-clock time of the last logged PING_FAILED event; because it starts at 0, the first
     * qualifying failure is always logged.
     */
    private var lastPingFailureLogMs = 0L

    /**
     * At most one heartbeat loop runs, because startLockSessionHeartbeat cancels the previous job
     * first.
     */
    private var heartbeatJob: Job? = null

    init {
        wifiMonitor.startMonitoring()
        integrityMonitor.startMonitoring()
        // This collector runs for the ViewModel's whole lifetime in viewModelScope.
        viewModelScope.launch { ConnectivityTripleFlow(networkStatus).collect(ConnectivityStateCollector(this@ExamViewModel)) }

        // Maps each network status to whether the SSID is acceptable. When the config does not
        // enforce the SSID lock the value is true, so no mismatch can arise. The map reruns only
        // when networkStatus emits, so a config change on its own triggers nothing.
        viewModelScope.launch {
            networkStatus
                .map { net ->
                    val currentConfig = config.value
                    // The SSID counts only where the start check enforces it: OFFLINE_LAN with a lock.
                    if (currentConfig.examMode != ExamMode.OFFLINE_LAN) return@map true
                    if (!currentConfig.ssidLockEnabled) return@map true
                    if (currentConfig.allowedSsids.isEmpty()) return@map true
                    net.isWifi && WifiSsidMonitor.isSsidAllowed(net.currentSsid, currentConfig.allowedSsids)
                }
                .distinctUntilChanged()
                .collect { onSsid ->
                    if (KioskController.isKioskLocked(appContext) && !_examState.value.isAllowingWifiPanel) {
                        // Because of distinctUntilChanged, staying on a disallowed SSID counts
                        // once, when the value turns false. It counts again only after the device
                        // returns to an allowed SSID and then leaves it. recordExamViolation still
                        // ignores it outside ExamSession.
                        if (!onSsid) {
                            recordExamViolation(
                                "SSID_MISMATCH_LOCKOUT",
                                "SSID jaringan Wi-Fi saat ini berubah dan tidak sesuai dengan konfigurasi allowed_ssid."
                            )
                        }
                    }
                }
        }

        // Launch sequence. Order matters: initialized must be true and the destination StudentGate
        // before a queued external import runs.
        viewModelScope.launch {
            val splashStartTime = SystemClock.elapsedRealtime()
            _splashLoadingMessage.value = "Menyiapkan keamanan perangkat..."
            _splashLoadingProgress.value = 0.3f
            repository.ensureDeviceDefaultsInitialized()

            _splashLoadingMessage.value = "Memeriksa riwayat sesi ujian..."
            _splashLoadingProgress.value = 0.6f
            // Runs on the IO dispatcher; its latestRecord becomes lastExitRecord whether or not
            // the exit was newly detected.
            val exit = withContext(Dispatchers.IO) { repository.checkInterruptedSessionOnLaunch() }
            _lastExitRecord.value = exit.latestRecord
            // Only a newly detected exit that was not a password exit is reported. REBOOT maps to
            // EXIT_REBOOT and any other method to EXIT_FORCE; the event is both logged and queued
            // as a pending violation.
            if (exit.newlyDetectedAbnormalExit && exit.latestRecord != null && exit.latestRecord.method != ExitMethod.PASSWORD) {
                val eventType = if (exit.latestRecord.method == ExitMethod.REBOOT) "EXIT_REBOOT" else "EXIT_FORCE"
                repository.logSecurityEvent(
                    eventType = eventType,
                    severity = "CRITICAL",
                    message = exit.latestRecord.formattedLine
                )
                // The pending violation carries the exit record's own timestamp, not the time of
                // detection.
                repository.flagPendingViolation(
                    violationType = eventType,
                    detail = exit.latestRecord.formattedLine,
                    occurredAtMillis = exit.latestRecord.timestampMillis
                )
            }

            _splashLoadingMessage.value = "Memuat konfigurasi & jaringan..."
            _splashLoadingProgress.value = 0.9f
            // Reads the repository flow directly rather than config.value, so the check below uses
            // the stored config instead of the ExamConfig() placeholder.
            val currentConfig = repository.configFlow.first()
            initialized = true

            _splashLoadingMessage.value = "xambels siap digunakan"
            _splashLoadingProgress.value = 1.0f

            // Keep the splash screen visible for a minimum duration
            val elapsed = SystemClock.elapsedRealtime() - splashStartTime
            // Pads the splash to at least 500 ms. If the steps above took 180 ms the delay is 320
            // ms; after 700 ms there is no delay.
            val minimumSplashMs = 500L
            if (elapsed < minimumSplashMs) {
                delay(minimumSplashMs - elapsed)
            }

            _destination.value = AppDestination.StudentGate

            // A queued external .seb import takes precedence. Otherwise a previously imported,
            // unexpired .seb with a URL gets a ping that logs no failure, and any other case
            // leaves the ping state Idle.
            pendingExternalSebUri?.let { uri ->
                pendingExternalSebUri = null
                importSebFileInternal(uri, optionalPassword = null)
            } ?: run {
                if (currentConfig.sebImported && currentConfig.examUrl.isNotBlank()) {
                    // An expiry of 0 or less means no expiry. With sebExpiresAtMillis at 1000, a
                    // clock reading of 1001 counts as expired.
                    val isExpired = currentConfig.sebExpiresAtMillis > 0L &&
                        System.currentTimeMillis() > currentConfig.sebExpiresAtMillis
                    if (!isExpired) {
                        checkServerReachability(currentConfig.examUrl, logOnFailure = false)
                    } else {
                        _serverPingState.value = ServerPingState.Idle
                    }
                } else {
                    _serverPingState.value = ServerPingState.Idle
                }
            }

            // Pending reports are synced here unconditionally, unlike refreshNetwork and the
            // import path, which sync only when the count is above zero.
            syncPendingReportsInternal()
            syncBrandingInBackground()
        }
    }

    fun consumeSnackbar() {
        _snackbarMessage.value = null
    }

    fun consumeFinishApp() {
        _shouldFinishApp.value = false
    }

    /**
     * Re-reads Wi-Fi and integrity state, re-pings with failure logging on, and retries the report
     * sync only if reports are waiting.
     */
    fun refreshNetwork() {
        wifiMonitor.refresh()
        integrityMonitor.refresh()
        checkServerReachability(logOnFailure = true)
        if (pendingReportCount.value > 0) {
            syncPendingReportsInternal()
        }
    }

    /**
     * Pings the exam server and publishes the result in serverPingState. Each override replaces
     * the matching config field, which lets the import path ping a freshly decoded .seb before
     * config reflects it.
     */
    fun checkServerReachability(
        overrideUrl: String? = null,
        overrideUserAgent: String? = null,
        overrideExamMode: ExamMode? = null,
        logOnFailure: Boolean = true
    ) {
        val currentConfig = config.value
        val targetUrl = overrideUrl ?: currentConfig.examUrl
        val targetUserAgent = overrideUserAgent ?: currentConfig.customUserAgent
        val targetExamMode = overrideExamMode ?: currentConfig.examMode
        // A caller-supplied URL is treated as imported. Otherwise a config without an imported
        // .seb leaves the state Idle and skips the ping.
        val importedFlag = if (overrideUrl == null) currentConfig.sebImported else true

        if (!importedFlag) {
            _serverPingState.value = ServerPingState.Idle
            return
        }
        
        // Cancelling the previous ping means only the latest call writes its result.
        pingJob?.cancel()
        pingJob = viewModelScope.launch {
            _serverPingState.value = ServerPingState.Checking
            // In OFFLINE_LAN mode the ping goes through the Wi-Fi network.
            val preferWifiNetwork = targetExamMode == ExamMode.OFFLINE_LAN
            val result = ServerReachabilityChecker.pingExamServer(
                context = appContext,
                rawUrl = targetUrl,
                customUserAgent = targetUserAgent,
                preferWifiNetwork = preferWifiNetwork
            )
            _serverPingState.value = result

            // Only Unreachable results are logged, and only when the caller asked for logging and
            // the URL is not blank.
            if (result is ServerPingState.Unreachable && logOnFailure && targetUrl.isNotBlank()) {
                val now = System.currentTimeMillis()
                // Failure logs are throttled to one per 12 s: failures at 0 s, 5 s and 13 s are
                // logged at 0 s and 13 s only.
                if (now - lastPingFailureLogMs > 12_000L) {
                    lastPingFailureLogMs = now
                    repository.logSecurityEvent(
                        eventType = "PING_FAILED",
                        severity = "WARNING",
                        message = "Jaringan tidak pada jalur ujian, aktifitas kami catat pada log"
                    )
                }
            }
        }
    }

    /**
     * Outside an exam, or with no .seb imported, the app closes without any password: the
     * heartbeat stops, the active session is cleared without a violation and the imported flag is
     * dropped. The password dialog opens only during an exam with a .seb.
     */
    fun openExitPasswordDialog() {
        if (_destination.value != AppDestination.ExamSession || !config.value.sebImported) {
            viewModelScope.launch {
                stopSessionTimers()
                withContext(Dispatchers.IO) { exitLogStore.clearActiveSessionWithoutViolation() }
                repository.clearImportedSebFlag()
                _shouldFinishApp.value = true
            }
            return
        }
        _exitPasswordError.value = null
        _showExitPasswordDialog.value = true
    }

    fun dismissExitPasswordDialog() {
        _stagedPemPublicKeyB64.value = null
        _exitPasswordError.value = null
        _showExitPasswordDialog.value = false
    }

    /**
     * Checks the entry in a fixed order: the rotation password when a PEM key is staged, then the
     * debug clear-log password, then the exit password. A staged key therefore blocks the other
     * two passwords until the dialog is dismissed.
     */
    fun submitExitPassword(entered: String) {
        viewModelScope.launch {
            val stagedPem = _stagedPemPublicKeyB64.value
            if (stagedPem != null) {
                // A wrong rotation password only shows an error; unlike a wrong exit password, it
                // never counts as a violation.
                val isValidPem = repository.verifyPemRotationPassword(entered)
                if (!isValidPem) {
                    _exitPasswordError.value = "Sandi keluar tidak valid. Hubungi pengawas ruang."
                    return@launch
                }
                repository.updateActiveRsaPublicKeySpki(stagedPem)
                _stagedPemPublicKeyB64.value = null
                _showExitPasswordDialog.value = false
                _exitPasswordError.value = null
                syncBrandingInBackground()
                return@launch
            }

            // The debug password wipes all logs and the last exit record, then exits like a
            // password exit but without recording one.
            if (repository.verifyDebugClearLogPassword(entered)) {
                _showExitPasswordDialog.value = false
                _exitPasswordError.value = null
                stopSessionTimers()
                withContext(Dispatchers.IO) { repository.clearAllLogsForDebug() }
                _lastExitRecord.value = null
                repository.clearImportedSebFlag()
                _destination.value = AppDestination.StudentGate
                _shouldFinishApp.value = true
                return@launch
            }

            val valid = repository.verifyExitPassword(entered)
            if (!valid) {
                _exitPasswordError.value = "Sandi keluar tidak valid. Hubungi pengawas ruang."
                // A wrong exit password counts as a violation only inside an exam; elsewhere it
                // just sets the error.
                if (_destination.value == AppDestination.ExamSession) {
                    recordExamViolation(
                        eventType = "INVALID_EXIT_PASS",
                        message = "Percobaan sandi keluar salah saat ujian berlangsung."
                    )
                }
                return@launch
            }
            // Captured before the destination changes below.
            val wasInExam = _destination.value == AppDestination.ExamSession
            _showExitPasswordDialog.value = false
            _exitPasswordError.value = null
            stopSessionTimers()
            // Outside an exam the active session is cleared without a violation. Inside one, a
            // password exit record is written, shown as lastExitRecord and logged as
            // EXIT_PASSWORD.
            if (!wasInExam) {
                withContext(Dispatchers.IO) { exitLogStore.clearActiveSessionWithoutViolation() }
            } else {
                val record = withContext(Dispatchers.IO) { exitLogStore.recordPasswordExit() }
                _lastExitRecord.value = record
                repository.logSecurityEvent("EXIT_PASSWORD", "INFO", record.formattedLine)
            }
            repository.clearImportedSebFlag()
            _destination.value = AppDestination.StudentGate
            _shouldFinishApp.value = true
        }
    }

    /**
     * Apart from the staged-key case, runs start gates in order and stops at the first failure,
     * reporting it in snackbarMessage. Only when every gate passes does it open the proctor dialog
     * or launch the session.
     */
    fun requestStartExamSession() {
        val stagedPemPublicKey = _stagedPemPublicKeyB64.value
        // A staged key must be confirmed or discarded through the exit dialog before any exam can
        // start.
        if (stagedPemPublicKey != null) {
            _exitPasswordError.value = null
            _showExitPasswordDialog.value = true
            return
        }

        val currentConfig = config.value
        val net = networkStatus.value
        if (!currentConfig.sebImported) {
            _snackbarMessage.value = if (currentConfig.sebExpiredNotice) {
                "Dokumen kedaluarsa"
            } else {
                "Silakan buka file .seb resmi terlebih dahulu."
            }
            return
        }
        // Same expiry rule as at launch: only a positive expiry time that is already past blocks
        // the start.
        if (currentConfig.sebExpiresAtMillis > 0L && System.currentTimeMillis() > currentConfig.sebExpiresAtMillis) {
            _snackbarMessage.value = "Dokumen kedaluarsa"
            return
        }
        if (!UrlSecurityValidator.isValidExamUrl(currentConfig.examUrl)) {
            _snackbarMessage.value = "Konfigurasi file .seb belum memuat server ujian yang valid."
            return
        }
        if (!net.isConnected) {
            _snackbarMessage.value = "Tidak ada koneksi jaringan. Buka Setting Wi-Fi terlebih dahulu."
            return
        }

        val pingState = serverPingState.value
        // Any state but Reachable, such as Idle or Checking, blocks the start and triggers a fresh
        // ping, so the user must try again once the ping completes.
        if (pingState !is ServerPingState.Reachable) {
            _snackbarMessage.value = "Jaringan tidak pada jalur ujian, aktifitas kami catat pada log"
            checkServerReachability(logOnFailure = true)
            return
        }

        // ENFORCE SSID VALIDATION STRICTLY ONLY FOR OFFLINE_LAN MODE
        if (currentConfig.examMode == ExamMode.OFFLINE_LAN && currentConfig.ssidLockEnabled && currentConfig.allowedSsids.isNotEmpty()) {
            // SSID enforcement applies only to OFFLINE_LAN with the lock on and a non-empty list,
            // matching the SSID watcher in init. Location permission and the location service must
            // both be on before the SSID is compared.
            if (!net.hasLocationPermission || !net.isLocationServiceEnabled) {
                _snackbarMessage.value = "Aktifkan Izin Lokasi & GPS agar sistem bisa memverifikasi Wi-Fi SSID."
                return
            }
            val activeSsid = net.currentSsid
            // Being off Wi-Fi fails the check even if an SSID value is present.
            val isValidSsid = net.isWifi && WifiSsidMonitor.isSsidAllowed(activeSsid, currentConfig.allowedSsids)
            if (!isValidSsid) {
                val allowedStr = currentConfig.allowedSsids.joinToString(", ")
                _snackbarMessage.value = "Hubungkan ke Wi-Fi ujian yang diizinkan ($allowedStr)."
                return
            }
        }

        // Each integrity block below applies only when the config enables it. A rejection is shown
        // to the user and logged as CRITICAL in the background.
        integrityMonitor.refresh()
        val integrity = deviceIntegrity.value
        if (currentConfig.blockVirtualEnvironment && integrity.isVirtualEnvironment) {
            val reason = integrity.virtualReason ?: "Lingkungan virtual / emulator / VMOS terdeteksi."
            _snackbarMessage.value = "Akses ditolak: $reason"
            viewModelScope.launch {
                repository.logSecurityEvent(
                    eventType = "VIRTUAL_ENV_BLOCKED",
                    severity = "CRITICAL",
                    message = "Akses ujian ditolak: $reason"
                )
            }
            return
        }

        if (currentConfig.blockScreenMirroring && integrity.hasScreenMirroring) {
            val reason = integrity.mirroringReason ?: "Screen Mirroring / proyeksi layar aktif."
            _snackbarMessage.value = "Matikan Screen Mirroring terlebih dahulu: $reason"
            viewModelScope.launch {
                repository.logSecurityEvent(
                    eventType = "SCREEN_MIRRORING_BLOCKED",
                    severity = "CRITICAL",
                    message = "Akses ujian ditolak: $reason"
                )
            }
            return
        }

        // With proctor entry required, the session starts only after submitProctorReentry accepts
        // the password.
        if (currentConfig.requiresProctorEntry) {
            _proctorDialogError.value = null
            _showProctorEntryDialog.value = true
            return
        }
        launchExamSessionNow(currentConfig)
    }

    /**
     * Ignored while a check is in flight, so the dialog stays open until the result arrives.
     */
    fun dismissProctorEntryDialog() {
        if (_isProctorSubmitting.value) return
        _proctorDialogError.value = null
        _showProctorEntryDialog.value = false
    }

    /**
     * Validates input before any repository call. The ID is trimmed first, so " 12 " becomes "12"
     * and is rejected for being under 3 characters. An empty password is rejected without a log
     * entry.
     */
    fun submitProctorReentry(studentId: String, entryPassword: String) {
        val cleanId = studentId.trim()
        if (cleanId.length < 3) {
            _proctorDialogError.value = "Masukkan NISN / NIS siswa minimal 3 karakter."
            return
        }
        if (entryPassword.isEmpty()) {
            _proctorDialogError.value = "Masukkan sandi masuk pengawas."
            return
        }

        viewModelScope.launch {
            _isProctorSubmitting.value = true

            val valid = repository.verifyProctorEntryPassword(entryPassword)
            // A wrong password clears the in-flight flag, shows an error and logs a WARNING with
            // the trimmed ID; it does not add to the violation count.
            if (!valid) {
                _isProctorSubmitting.value = false
                _proctorDialogError.value = "Sandi masuk pengawas salah. Gunakan sandi dari file .seb."
                repository.logSecurityEvent(
                    eventType = "INVALID_PROCTOR_ENTRY_PASS",
                    severity = "WARNING",
                    message = "Percobaan sandi masuk pengawas salah saat verifikasi NISN/NIS '$cleanId'."
                )
                return@launch
            }

            repository.recordProctorVerifiedReportAndClearLock(cleanId)

            _showProctorEntryDialog.value = false
            _proctorDialogError.value = null
            _isProctorSubmitting.value = false
            // Reads config.value at this point, not the config seen when the dialog opened.
            launchExamSessionNow(config.value)
            syncPendingReportsInternal()
        }
    }

    /**
     * In-exam counterpart of submitProctorReentry that answers through onResult: null on success,
     * an error message otherwise. The same input rules apply. Input errors call onResult before
     * returning; the password result arrives later from the coroutine.
     */
    fun submitProctorUnlockInExam(studentId: String, entryPassword: String, onResult: (String?) -> Unit) {
        val cleanId = studentId.trim()
        if (cleanId.length < 3) {
            onResult("Masukkan NISN / NIS siswa minimal 3 karakter.")
            return
        }
        if (entryPassword.isEmpty()) {
            onResult("Masukkan sandi masuk pengawas.")
            return
        }

        viewModelScope.launch {
            val valid = repository.verifyProctorEntryPassword(entryPassword)
            if (!valid) {
                repository.logSecurityEvent(
                    eventType = "INVALID_PROCTOR_UNLOCK_PASS",
                    severity = "WARNING",
                    message = "Sandi pengawas salah saat membuka kunci pelanggaran untuk '$cleanId'."
                )
                onResult("Sandi masuk pengawas salah.")
                return@launch
            }

            val currentState = _examState.value
            // Records the lockout with the current reason and count; coerceAtLeast(1) reports 1
            // when the count is already 0.
            repository.recordProctorVerifiedReportAndClearLock(
                studentId = cleanId,
                overrideType = "PROCTOR_LOCKOUT",
                overrideSummary = currentState.lockoutReason,
                overrideCount = currentState.violationCount.coerceAtLeast(1)
            )

            // Clears the count, reason and lock together, so the next violation starts again from
            // 1.
            _examState.update {
                it.copy(
                    violationCount = 0,
                    lockoutReason = null,
                    isLockedByViolations = false
                )
            }

            onResult(null)
            syncPendingReportsInternal()
        }
    }

    /**
     * Starts a session from a clean state: marks it started in the exit log store, resets the
     * violation state, switches to ExamSession, starts the heartbeat and logs EXAM_START in the
     * background.
     */
    private fun launchExamSessionNow(config: ExamConfig) {
        exitLogStore.markSessionStarted()
        _examState.value = ExamSessionUiState(
            violationCount = 0,
            lockoutReason = null,
            isLockedByViolations = false,
            isAllowingWifiPanel = false
        )
        _destination.value = AppDestination.ExamSession
        startLockSessionHeartbeat()
        viewModelScope.launch {
            repository.logSecurityEvent(
                eventType = "EXAM_START",
                severity = "INFO",
                message = "Peserta membuka halaman ujian (Mode: ${config.examMode.label})."
            )
        }
    }

    /**
     * While isAllowingWifiPanel is true, recordExamViolation, recordUnpinAttempt and the SSID
     * watcher do nothing. The flag stays set until this is called again with false or a session
     * launches.
     */
    fun markOpeningWifiPanel(opening: Boolean) {
        _examState.update { it.copy(isAllowingWifiPanel = opening) }
    }

    /**
     * Requests a fresh Wi-Fi reading before showing the dialog.
     */
    fun openExamWifiDialog() {
        wifiMonitor.refresh()
        _showExamWifiDialog.value = true
    }

    fun dismissExamWifiDialog() {
        _showExamWifiDialog.value = false
    }

    fun refreshExamWifiStatusOnly() {
        wifiMonitor.refresh()
    }

    /**
     * Counts one violation during an exam, unless the Wi-Fi panel flag is set. The lock turns on
     * once the count reaches maxViolationsBeforeLock and then stays on, and each later violation
     * rewrites lockoutReason with the new count.
     */
    fun recordExamViolation(eventType: String, message: String) {
        if (_destination.value != AppDestination.ExamSession) return
        val current = _examState.value
        if (current.isAllowingWifiPanel) return
        val currentConfig = config.value
        val nextCount = current.violationCount + 1
        // With a limit of 3, violations 1 and 2 only count, the 3rd locks with reason "3/3", and a
        // 4th rewrites it as "4/3". A limit of 0 or less locks on the first violation.
        val shouldLock = nextCount >= currentConfig.maxViolationsBeforeLock
        _examState.update { state ->
            state.copy(
                violationCount = nextCount,
                isLockedByViolations = state.isLockedByViolations || shouldLock,
                lockoutReason = if (shouldLock) {
                    "Batas pelanggaran tercapai (${nextCount}/${currentConfig.maxViolationsBeforeLock}): $message"
                } else {
                    state.lockoutReason
                }
            )
        }
        // When enabled, the alarm fires on every counted violation, not only when the lock
        // engages.
        if (currentConfig.violationAlarmEnabled) {
            KioskController.triggerViolationAlert(appContext)
        }
        // Logging and the pending-violation flag run in the background after the state update; the
        // log message carries the violation number.
        viewModelScope.launch {
            repository.logSecurityEvent(
                eventType = eventType,
                severity = "CRITICAL",
                message = "$message (Pelanggaran #$nextCount)"
            )
            repository.flagPendingViolation(eventType, message)
        }
    }

    /**
     * Blocked navigation is logged as a WARNING only and does not add to the violation count.
     */
    fun recordBlockedNavigation(blockedUrl: String) {
        if (_destination.value != AppDestination.ExamSession) return
        viewModelScope.launch {
            repository.logSecurityEvent(
                eventType = "BLOCKED_URL",
                severity = "WARNING",
                message = "Navigasi di luar domain ujian diblokir: $blockedUrl"
            )
        }
    }

    /**
     * A failed page load is logged as CRITICAL during an exam but is not counted as a violation.
     */
    fun recordPageLoadFailure(url: String, detail: String) {
        if (_destination.value != AppDestination.ExamSession) return
        viewModelScope.launch {
            repository.logSecurityEvent(
                eventType = "PAGE_LOAD_FAILED",
                severity = "CRITICAL",
                message = "Jaringan tidak pada jalur ujian, aktifitas kami catat pada log ($url — $detail)"
            )
        }
    }

    /**
     * Repeats the guards of recordExamViolation before delegating to it.
     */
    fun recordUnpinAttempt() {
        if (_destination.value != AppDestination.ExamSession) return
        if (_examState.value.isAllowingWifiPanel) return
        recordExamViolation(
            eventType = "UNPIN_ATTEMPT",
            message = "Percobaan menonaktifkan mode semat / keluar paksa tanpa sandi terdeteksi."
        )
    }

    /**
     * Ignored during an exam. Before the launch sequence finishes, the URI is queued and imported
     * by init.
     */
    fun importSebFileFromExternalIntent(sourceUri: Uri) {
        if (_destination.value == AppDestination.ExamSession) return
        if (!initialized) {
            pendingExternalSebUri = sourceUri
            return
        }
        importSebFileInternal(sourceUri, optionalPassword = null)
    }

    /**
     * Imports at once, without the exam and initialized checks of the external-intent path.
     */
    fun importSebFileFromFrontGate(sourceUri: Uri) {
        importSebFileInternal(sourceUri, optionalPassword = null)
    }

    /**
     * Clears the pending URI before retrying. If decoding again reports PasswordRequired, the
     * import stores the URI again.
     */
    fun submitEncryptedSebPassword(password: String) {
        val uri = _pendingEncryptedSebUri.value ?: return
        _pendingEncryptedSebUri.value = null
        importSebFileInternal(uri, optionalPassword = password)
    }

    fun dismissEncryptedSebPasswordDialog() {
        _pendingEncryptedSebUri.value = null
    }

    /**
     * Import pipeline: read the file name and bytes on IO, divert PEM key files to key staging,
     * decode the .seb, verify its publisher signature against the active key, then apply it. Most
     * failures report through snackbarMessage or the password dialog flag and stop there.
     */
    private fun importSebFileInternal(sourceUri: Uri, optionalPassword: String?) {
        viewModelScope.launch {
            val fileName = withContext(Dispatchers.IO) { sourceUri.readFileName() }
            val bytesResult = withContext(Dispatchers.IO) {
                runCatching { appContext.contentResolver.openInputStream(sourceUri)?.use { it.readBytes() } }
            }
            // Two read failures are told apart: an exception while opening or reading the file,
            // and a null stream from the content resolver.
            val bytes = bytesResult.getOrElse {
                _snackbarMessage.value = "Gagal membaca file .seb: ${it.message ?: "file tidak dapat diakses"}"
                return@launch
            } ?: run {
                _snackbarMessage.value = "Tidak dapat membaca file .seb."
                return@launch
            }

            // PEM detection runs only on a first attempt without a password. A decoded key is
            // staged and no .seb is applied; a key that fails to decode is dropped without a
            // message.
            if (optionalPassword == null && PemPublicKeyCodec.looksLikePem(fileName, bytes)) {
                val pemText = String(bytes)
                val decodedSpkiB64 = withContext(Dispatchers.Default) { PemPublicKeyCodec.decode(pemText) }
                if (decodedSpkiB64 != null) {
                    _stagedPemPublicKeyB64.value = decodedSpkiB64
                }
                return@launch
            }

            // Any non-PEM import discards a previously staged key.
            _stagedPemPublicKeyB64.value = null
            val decoded = withContext(Dispatchers.IO) {
                SebFileCodec.decodeSebBytes(bytes, optionalPassword)
            }
            // PasswordRequired stores the URI so the password dialog can retry the same file.
            val seb = when (decoded) {
                is SebDecodeResult.Success -> decoded.data
                SebDecodeResult.PasswordRequired -> {
                    _pendingEncryptedSebUri.value = sourceUri
                    return@launch
                }
                is SebDecodeResult.Error -> {
                    _snackbarMessage.value = decoded.message
                    return@launch
                }
            }

            // The signature is checked against the currently active key, which a confirmed PEM
            // rotation replaces.
            val activeSpki = repository.getActiveRsaPublicKeySpki()
            val isAuthorized = SebFileCodec.verifyPublisherSignature(seb, activeSpki)
            if (!isAuthorized) {
                repository.logSecurityEvent(
                    eventType = "UNAUTHORIZED_SEB_REJECTED",
                    severity = "CRITICAL",
                    message = "Percobaan memuat file .seb tidak resmi / tanda tangan tidak valid (${fileName ?: "unknown.seb"})."
                )
                _snackbarMessage.value = "File .seb ditolak! Hanya menerima file .seb resmi bertanda tangan Web Admin sekolah."
                return@launch
            }

            // An expired .seb resets the ping state. An applied one refreshes both monitors, pings
            // the server and syncs branding, and syncs reports only when reports are waiting.
            when (repository.applyImportedSebConfig(seb, fileName = fileName)) {
                is SebImportOutcome.Expired -> {
                    _serverPingState.value = ServerPingState.Idle
                    _snackbarMessage.value = "Dokumen kedaluarsa"
                }
                is SebImportOutcome.Applied -> {
                    wifiMonitor.refresh()
                    integrityMonitor.refresh()
                    // Passing the decoded values avoids relying on config.value, which may not yet
                    // show the applied .seb.
                    checkServerReachability(seb.startUrl, seb.customUserAgent, seb.examMode, logOnFailure = true)
                    if (pendingReportCount.value > 0) {
                        syncPendingReportsInternal()
                    }
                    syncBrandingInBackground()
                }
            }
        }
    }

    /**
     * Restarting cancels any branding sync still in flight, so only the latest call runs to the
     * end.
     */
    internal fun syncBrandingInBackground() {
        brandingSyncJob?.cancel()
        brandingSyncJob = viewModelScope.launch {
            repository.syncBrandingFromServer()
        }
    }

    /**
     * The violation report upload follows the same cancel-and-restart rule.
     */
    internal fun syncPendingReportsInternal() {
        syncJob?.cancel()
        syncJob = viewModelScope.launch {
            repository.syncPendingViolationReports()
        }
    }

    /**
     * Asks the content resolver for the display name. The result is null when the query yields no
     * cursor or no row; only a thrown exception falls back to the URI's last path segment.
     */
    private fun Uri.readFileName(): String? {
        return try {
            appContext.contentResolver.query(this, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (_: Exception) {
            lastPathSegment?.substringAfterLast('/')
        }
    }

    /**
     * Stops both monitors and cancels every job this class keeps a reference to; coroutines
     * launched without a stored job end with viewModelScope itself.
     */
    override fun onCleared() {
        super.onCleared()
        wifiMonitor.stopMonitoring()
        integrityMonitor.stopMonitoring()
        stopSessionTimers()
        pingJob?.cancel()
        syncJob?.cancel()
        brandingSyncJob?.cancel()
    }

    /**
     * The first heartbeat write happens 8 s after the start, then every 8 s on the IO dispatcher
     * until the job is cancelled.
     */
    private fun startLockSessionHeartbeat() {
        stopSessionTimers()
        heartbeatJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                delay(8000L)
                exitLogStore.updateSessionHeartbeat()
            }
        }
    }

    /**
     * Only the heartbeat counts as a session timer; ping and sync jobs keep running.
     */
    private fun stopSessionTimers() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }
}
