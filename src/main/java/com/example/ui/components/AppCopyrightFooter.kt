package com.example.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import java.util.Calendar

@Composable
fun AppCopyrightFooter(institutionName: String, customFooterText: String, textColor: Color) {
    val year = Calendar.getInstance().get(Calendar.YEAR)
    Text(
        text = customFooterText.ifBlank { "© $year $institutionName" },
        color = textColor,
        style = MaterialTheme.typography.labelSmall,
        textAlign = TextAlign.Center,
        modifier = Modifier.testTag("app_copyright_footer")
    )
}
