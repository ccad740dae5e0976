/*
 * Provides ready-made composable lambdas that draw the inside of buttons on the student gate
 * screen, each pairing an icon with a one-line label or showing an icon alone. All but one take a
 * RowScope receiver, so they can only run inside a Row-based slot such as a Button's content,
 * where icon, spacer and text sit side by side. Labels are capped at one line and ellipsized, so a
 * narrow button truncates its text instead of growing taller.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.theme.LibelsBlue

/**
 * The icon's contentDescription is null because the text beside it already names the action.
 */
internal val gantiSebButtonContent: (@Composable RowScope.() -> Unit) = { ->
    Icon(imageVector = Icons.Filled.FolderOpen, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(text = "Ganti .seb", style = MaterialTheme.typography.labelLarge, overflow = TextOverflow.Ellipsis, maxLines = 1)
}

internal val pilihFileButtonContent: (@Composable RowScope.() -> Unit) = { ->
    Icon(imageVector = Icons.Filled.FolderOpen, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(text = "Pilih File .seb", style = MaterialTheme.typography.labelLarge, overflow = TextOverflow.Ellipsis, maxLines = 1)
}

/**
 * stringResource resolves the label during composition, so it follows the current locale.
 */
internal val wifiSettingsButtonContent: (@Composable RowScope.() -> Unit) = { ->
    Icon(imageVector = Icons.Filled.Wifi, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(text = stringResource(R.string.gate_wifi_settings), style = MaterialTheme.typography.labelLarge, overflow = TextOverflow.Ellipsis, maxLines = 1)
}

/**
 * With no RowScope receiver and no text, this icon's content description is its only accessible
 * label, which suits icon-only slots such as an IconButton.
 */
internal val refreshChecksIconContent: (@Composable () -> Unit) = { ->
    Icon(imageVector = Icons.Filled.Refresh, contentDescription = stringResource(R.string.gate_refresh_checks), tint = LibelsBlue)
}

/**
 * These last two use drawable resources, slightly larger icons (19 and 20 dp), an 8 dp gap and
 * semibold text, which sets them apart from the buttons above.
 */
internal val studentLogButtonContent: (@Composable RowScope.() -> Unit) = { ->
    Icon(painter = painterResource(R.drawable.ic_clock_arrow_down), contentDescription = stringResource(R.string.gate_student_log_button), modifier = Modifier.size(19.dp))
    Spacer(Modifier.width(8.dp))
    Text(text = stringResource(R.string.gate_student_log_button), style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
}

internal val exitButtonContent: (@Composable RowScope.() -> Unit) = { ->
    Icon(painter = painterResource(R.drawable.ic_falling), contentDescription = stringResource(R.string.gate_exit_button), modifier = Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    Text(text = stringResource(R.string.gate_exit_button), style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
}
