/*
 * Wraps content in MaterialTheme with a light color scheme built from the Color.kt constants, and
 * leaves every role not set here at lightColorScheme's defaults. It also exposes a font family
 * loaded from a bundled font resource.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.example.R

val jetBrainsMonoFontFamily = FontFamily(Font(R.font.jetbrains_mono))

private val ExamShieldColors = lightColorScheme(
    primary = LibelsBlue,
    onPrimary = libelsWhite,
    secondary = libelsToscaLight,
    tertiary = libelsOrange,
    error = crimsonViolation
)

@Composable
fun ExamShieldTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = ExamShieldColors, content = content)
}
