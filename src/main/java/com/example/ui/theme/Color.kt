/*
 * Fully opaque ARGB colors declared as Compose Color values; the theme's light color scheme takes
 * five of them by name.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val deepNavy = Color(0xFF0B1D3A)
val crimsonViolation = Color(0xFFC62828)
val amberAlert = Color(0xFFFFB300)
val LibelsBlue = Color(0xFF1E5BB8)
val libelsToscaLight = Color(0xFF4DD0C1)
val libelsYellow = Color(0xFFFFD54F)
val libelsOrange = Color(0xFFFF8A3D)
val libelsBlack = Color(0xFF0E0E10)
val libelsCream = Color(0xFFFFF4E1)
val libelsWhite = Color(0xFFFFFFFF)
