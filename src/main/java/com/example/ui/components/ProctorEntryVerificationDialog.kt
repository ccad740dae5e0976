package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.ui.theme.crimsonViolation

@Composable
fun ProctorEntryVerificationDialog(
    pendingSummary: String,
    pendingCount: Int,
    errorMessage: String?,
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit
) {
    var studentId by remember { mutableStateOf("") }
    var proctorPassword by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        title = { Text("Verifikasi Pengawas") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = "Tercatat $pendingCount pelanggaran pada sesi sebelumnya. Pengawas harus memverifikasi sebelum ujian dimulai.",
                    style = MaterialTheme.typography.bodyMedium
                )
                if (pendingSummary.isNotBlank()) {
                    Text(pendingSummary, style = MaterialTheme.typography.bodySmall, color = crimsonViolation)
                }
                OutlinedTextField(
                    value = studentId,
                    onValueChange = { studentId = it },
                    label = { Text("ID Siswa / Pengawas") },
                    singleLine = true,
                    enabled = !isSubmitting,
                    modifier = Modifier.fillMaxWidth().testTag("proctor_entry_id_input")
                )
                OutlinedTextField(
                    value = proctorPassword,
                    onValueChange = { proctorPassword = it },
                    label = { Text("Password Pengawas") },
                    singleLine = true,
                    enabled = !isSubmitting,
                    visualTransformation = PasswordVisualTransformation(),
                    isError = errorMessage != null,
                    supportingText = errorMessage?.let { msg -> { Text(msg, color = MaterialTheme.colorScheme.error) } },
                    modifier = Modifier.fillMaxWidth().testTag("proctor_entry_password_input")
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { onConfirm(studentId, proctorPassword) },
                enabled = !isSubmitting,
                modifier = Modifier.testTag("proctor_entry_confirm")
            ) {
                if (isSubmitting) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text("Verifikasi")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSubmitting, modifier = Modifier.testTag("proctor_entry_cancel")) {
                Text("Batal")
            }
        }
    )
}
