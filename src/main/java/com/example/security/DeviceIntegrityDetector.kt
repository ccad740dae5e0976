/*
 * Decides whether the app runs inside an emulator, a virtual machine or a cloned-app container,
 * and whether any non-default display is showing the screen. inspect runs both checks and packs
 * their reason strings into a DeviceIntegrityStatus, where a non-null reason sets the matching
 * flag. The virtual check walks seven levels in a fixed order and returns the first reason found,
 * so earlier property checks hide later ones. File-based levels read through readSmallTextFile,
 * which turns a missing, unreadable or failing file into null so that level simply finds nothing.
 */
package com.example.security

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import java.io.File

/**
 * Detector multi-lapis untuk mendeteksi Virtual Environment / Phone Clone /
 * Emulator Berat serta proyeksi layar / screen mirroring.
 *
 * Detektor memeriksa pola properti sistem, lapisan file
 * virtualisasi (VMOS / LDPlayer / VPhoneGaga), userspace paths, serta
 * keberadaan perangkat pipa virtual.
 */
object DeviceIntegrityDetector {

    /**
     * Matched with contains against lowercased Build values, so entries must stay lowercase to
     * ever match.
     */
    private val VM_KEYWORDS = listOf(
        "vmware",
        "virtualbox",
        "vbox",
        "innotek",
        "qemu",
        "goldfish",
        "ranchu",
        "genymotion",
        "bluestacks",
        "noxplayer",
        "bignox",
        "nox_",
        "ldplayer",
        "memu",
        "microvirt",
        "droid4x",
        "andyos",
        "ttvm",
        "tiantian",
        "sdk_gphone",
        "google_sdk",
        "android sdk built for",
        "emulator",
        "generic_x86",
        "android_x86",
        "waydroid",
        "anbox"
    )

    /**
     * Each file contributes at most 1024 bytes; a missing or unreadable path is skipped, not
     * counted as a hit.
     */
    private val HYPERVISOR_DMI_PATHS = listOf(
        "/sys/class/dmi/id/sys_vendor",
        "/sys/class/dmi/id/product_name",
        "/sys/class/dmi/id/board_vendor",
        "/sys/class/dmi/id/bios_vendor"
    )

    /**
     * Existence of any one of these paths is enough for level 4; their contents are never read.
     */
    private val EMULATOR_DEVICE_FILES = listOf(
        "/dev/qemu_pipe",
        "/dev/goldfish_pipe",
        "/dev/socket/qemud",
        "/dev/vboxguest",
        "/dev/vboxuser",
        "/dev/vmci",
        "/system/lib/libc_malloc_debug_qemu.so",
        "/sys/qemu_trace",
        "/system/bin/qemu-props",
        // Fingerprint spesifik VMOS & Host PC Clone Environment
        "/system/bin/nox-prop",
        "/system/bin/ttVM-prop",
        "/system/bin/microvirt-prop",
        "/system/bin/vmos"
    )

    // Tambahan jejak paket / umum ada di cloned environment (VPhoneGaga, DualSpace, dll)
    private val VIRTUAL_CONTAINER_KEYWORDS = listOf(
        "vmos",
        "vphonegaga",
        "parallel",
        "dualspace",
        "virtualapp",
        "virtualxposed",
        "x8sb",
        "f1vm",
        "dkplugin",
        "lbe.parallel",
        "excelliance",
        "2accounts",
        "multiapp",
        "cloneapp",
        "ludashi"
    )

    /**
     * Both checks always run, even when the first already found a reason, so the two results are
     * independent.
     */
    fun inspect(context: Context): DeviceIntegrityStatus {
        val virtualReason = detectVirtualEnvironment(context)
        val mirroringReason = detectScreenMirroring(context)
        return DeviceIntegrityStatus(
            isVirtualEnvironment = virtualReason != null,
            virtualReason = virtualReason,
            hasScreenMirroring = mirroringReason != null,
            mirroringReason = mirroringReason
        )
    }

    /**
     * Returns the first reason from the ordered levels, or null when every level passes.
     */
    private fun detectVirtualEnvironment(context: Context): String? {
        // Level 1: Verifikasi Properti dasar sistem Build
        val buildProps = listOf(
            "Model" to Build.MODEL,
            "Product" to Build.PRODUCT,
            "Hardware" to Build.HARDWARE,
            "Manufacturer" to Build.MANUFACTURER,
            "Brand" to Build.BRAND,
            "Device" to Build.DEVICE,
            "Board" to Build.BOARD,
            "Fingerprint" to Build.FINGERPRINT,
            "Host" to Build.HOST
        )
        // The order of buildProps and of VM_KEYWORDS decides what is reported; e.g. MODEL
        // "sdk_gphone_x86" reports "Model: sdk_gphone" before Product is looked at.
        for ((label, rawVal) in buildProps) {
            // orEmpty turns a null Build field into an empty string, which matches no keyword.
            val lower = rawVal.orEmpty().lowercase()
            val matched = VM_KEYWORDS.firstOrNull { lower.contains(it) }
            if (matched != null) {
                return "Emulator/VM terdeteksi ($label: $matched)"
            }
        }

        // Brand and device must both start with "generic", ignoring case; one alone does not
        // trigger.
        if (Build.BRAND.startsWith("generic", ignoreCase = true) &&
            Build.DEVICE.startsWith("generic", ignoreCase = true)
        ) {
            return "Perangkat virtual generik terdeteksi"
        }

        // Level 2: Verifikasi DMI Hypervisor System Files (Sys Class Scan)
        HYPERVISOR_DMI_PATHS.forEach { path ->
            val content = readSmallTextFile(path)?.lowercase().orEmpty()
            // An empty string stands for both an unreadable and an empty file, and neither counts
            // as a hit.
            if (content.isNotEmpty()) {
                // Uses its own keyword list, separate from VM_KEYWORDS, checked against each file
                // in path order.
                val hit = listOf("vmware", "virtualbox", "innotek", "qemu", "kvm", "bochs", "xen", "parallels", "hyper-v")
                    .firstOrNull { content.contains(it) }
                if (hit != null) {
                    return "Mesin virtual PC terdeteksi ($hit)"
                }
            }
        }

        // Level 3: Parsing CPU Info & Hypervisor Tag
        val cpuInfo = readSmallTextFile("/proc/cpuinfo", maxBytes = 8192)?.lowercase().orEmpty()
        // At most the first 8192 bytes from a single read are scanned, so later text in cpuinfo is
        // not seen.
        if (cpuInfo.isNotEmpty()) {
            val cpuHit = listOf("vmware", "virtualbox", "qemu", "goldfish", "ranchu", "hypervisor")
                .firstOrNull { cpuInfo.contains(it) }
            if (cpuHit != null) {
                return "CPU Virtual/Hypervisor terdeteksi ($cpuHit)"
            }
        }

        // Level 4: File Pipa & Socket Virtualisasi Khas Emulator Berat
        for (path in EMULATOR_DEVICE_FILES) {
            // A path whose existence check throws is treated as absent and the loop moves on.
            try {
                if (File(path).exists()) return "Driver lingkungan virtual terdeteksi"
            } catch (_: Exception) {
                // Abaikan SecurityException saat akses blocked
            }
        }

        // Level 5: Arsitektur ABI x86 vs Arsitektur ARM asli + Absennya Sensor untuk PC Emulator
        val abis = Build.SUPPORTED_ABIS.map { it.lowercase() }
        // Qualifies only when every ABI is x86-based; an empty list or any ARM entry, e.g.
        // [x86_64, arm64-v8a], skips the sensor test.
        val isX86Only = abis.isNotEmpty() && abis.all { it.contains("x86") }
        if (isX86Only) {
            // A missing SensorManager leaves hasAccel false, so it counts as having no
            // accelerometer.
            val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            val hasAccel = sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
            if (!hasAccel) {
                return "Arsitektur PC x86 tanpa sensor fisik terdeteksi"
            }
        }

        // Level 6: Verifikasi path direktori aplikasi terhadap container virtual (VPhoneGaga, VMOS, DualSpace, dll)
        val appDir = context.filesDir.absolutePath.lowercase()
        // Substring match over the whole files-dir path, which also contains the package name
        // itself.
        val containerHit = VIRTUAL_CONTAINER_KEYWORDS.firstOrNull { appDir.contains(it) }
        if (containerHit != null) {
            return "Aplikasi ruang virtual terdeteksi ($containerHit)"
        }

        // Resmi: /data/data/pkgName/files , /data/user/N/pkgName/files , /data/user_de/N/pkgName/files
        val pkgName = context.packageName.lowercase()
        // The package name is escaped so its dots match literally; e.g.
        // /data/user/10/com.example.app/files matches, while a files dir under any other root is
        // reported.
        val standardDirRegex = Regex("^/data/(data|user/\\d+|user_de/\\d+)/${Regex.escape(pkgName)}(/.*)?$")
        if (!standardDirRegex.matches(appDir)) {
            return "Lingkungan sandbox / clone app tidak resmi terdeteksi"
        }

        // Level 7: Pemindaian Memory Mapped Libraries (/proc/self/maps) untuk jejak container virtual
        val mapsText = readSmallTextFile("/proc/self/maps", maxBytes = 32768)?.lowercase()
        // Null or empty maps text skips this level and ends in the final null.
        if (!mapsText.isNullOrEmpty()) {
            // Only mappings within the first 32768 bytes of one read are checked.
            val mapHit = listOf("libva++", "vmos", "vphonegaga", "lbe.parallel", "parallel_intl", "parallelspace", "dualspace", "virtualxposed", "x8sb")
                .firstOrNull { mapsText.contains(it) }
            if (mapHit != null) {
                return "Container virtual Android terdeteksi ($mapHit)"
            }
            return null
        }

        return null
    }

    /**
     * Memeriksa apakah layar dialirkan ke tampilan lain secara real-time
     * melalui Wi-Fi, HDMI, Cast, atau aplikasi proyeksi.
     */
    private fun detectScreenMirroring(context: Context): String? {
        // Without a display service or display list, no mirroring is reported.
        val dm = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager ?: return null
        val displays = dm.displays ?: return null

        for (d in displays) {
            // The default display is the device's own screen and is never counted.
            if (d.displayId == Display.DEFAULT_DISPLAY) continue

            val state = d.state
            // Every state other than OFF counts as active.
            val isActive = state != Display.STATE_OFF
            if (!isActive) continue

            val name = d.name.orEmpty().trim()
            // A display whose name contains "built-in", in any case, is skipped.
            if (name.contains("built-in", ignoreCase = true)) continue

            // Display aman tanpa nama yang bukan presentasi/privat diabaikan
            val flags = d.flags
            val isPresentation = (flags and Display.FLAG_PRESENTATION) != 0
            val isPrivate = (flags and Display.FLAG_PRIVATE) != 0
            val isSecure = (flags and Display.FLAG_SECURE) != 0
            // A display is skipped here only when it is secure, not presentation, not private and
            // has an empty name; any other combination reports mirroring.
            if (isPresentation || !isSecure || isPrivate || name.isNotEmpty()) {
                // An empty name falls back to a label with the display id, e.g. "#2".
                val label = name.ifBlank { "Layar Eksternal/Virtual #${d.displayId}" }
                return "Proyeksi / Mirroring layar aktif ($label)"
            }
        }

        return null
    }

    /**
     * Returns at most maxBytes bytes from one read call, decoded as UTF-8; a missing, unreadable,
     * empty or throwing file gives null.
     */
    private fun readSmallTextFile(path: String, maxBytes: Int = 1024): String? {
        return try {
            val f = File(path)
            if (!f.exists() || !f.canRead()) return null
            f.inputStream().use { input ->
                val buf = ByteArray(maxBytes)
                // One read may return fewer bytes than the file holds; the buffer is not filled in
                // a loop.
                val read = input.read(buf)
                if (read <= 0) null else String(buf, 0, read, Charsets.UTF_8)
            }
        } catch (_: Exception) {
            null
        }
    }
}
