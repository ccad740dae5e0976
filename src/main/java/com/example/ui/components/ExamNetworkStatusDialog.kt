package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.model.ExamConfig
import com.example.model.ExamMode
import com.example.model.NetworkSsidStatus
import com.example.security.WifiSsidMonitor

@Composable
fun ExamNetworkStatusDialog(
    config: ExamConfig,
    networkStatus: NetworkSsidStatus,
    onOpenWifiSettingsClick: () -> Unit,
    onDismissRequest: () -> Unit
) {
    val ssidLockActive = config.examMode == ExamMode.OFFLINE_LAN && config.ssidLockEnabled &&
        config.allowedSsids.isNotEmpty()
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text("Info Jaringan Ujian") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.testTag("exam_network_dialog")) {
                StatusRow("Koneksi", if (networkStatus.isConnected) "Terhubung" else "Tidak terhubung")
                StatusRow("Jenis", if (networkStatus.isWifi) "Wi-Fi" else "Bukan Wi-Fi")
                StatusRow("SSID", networkStatus.currentSsid ?: "Tidak terbaca")
                StatusRow(
                    "SSID diizinkan",
                    if (ssidLockActive) config.allowedSsids.joinToString(", ") else "Tidak dibatasi"
                )
                if (ssidLockActive) {
                    val onExamSsid = networkStatus.isWifi &&
                        WifiSsidMonitor.isSsidAllowed(networkStatus.currentSsid, config.allowedSsids)
                    Text(
                        text = if (onExamSsid) "Perangkat berada di Wi-Fi ujian." else stringResource(R.string.exam_network_off_track),
                        color = if (onExamSsid) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        confirmButton = {
            Button(onClick = onOpenWifiSettingsClick, modifier = Modifier.testTag("exam_network_refresh")) {
                Text(stringResource(R.string.gate_refresh_checks))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismissRequest, modifier = Modifier.testTag("exam_network_close")) { Text("Tutup") }
        }
    )
}

@Composable
private fun StatusRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
    }
}
