package com.example.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.components.AppCopyrightFooter
import com.example.ui.theme.libelsBlack
import com.example.ui.theme.libelsCream
import com.example.ui.theme.libelsOrange
import com.example.ui.theme.libelsToscaLight
import com.example.ui.theme.libelsWhite
import com.example.ui.theme.jetBrainsMonoFontFamily
import java.io.File

/**
 * `progress` may arrive outside 0..1 and is clamped. `brandingVersion` is only used as a remember
 * key, so bumping it forces a reload even when the path string is unchanged.
 */
@Composable
fun SplashLoadingScreen(
    loadingMessage: String,
    progress: Float,
    customSplashPath: String? = null,
    brandingVersion: Int = 0,
    institutionName: String = "Example High School",
    customFooterText: String = "",
    modifier: Modifier = Modifier
) {
    // Reload the splash image whenever the path or branding version changes.
    val customSplashBitmap = remember(brandingVersion, customSplashPath) {
        // A null or blank path returns null right away, which selects the bundled poster.
        if (customSplashPath.isNullOrBlank()) return@remember null
        try {
            val file = File(customSplashPath)
            // Missing or zero-length files are skipped. `decodeFile` returns null for data it
            // cannot decode, which also leads to the fallback.
            if (file.exists() && file.length() > 0L) {
                BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap()
            } else null
        } catch (e: Exception) {
            null
        }
    }
    // The value glides toward the clamped target over 280 ms. For example, a progress of 1.3
    // animates to 1.0, and a jump from 0.2 to 0.6 passes through intermediate values.
    val animatedProgress by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        animationSpec = tween(durationMillis = 280, easing = FastOutSlowInEasing),
        label = "splash_progress"
    )
    // Truncates rather than rounds: an animated value of 0.456 gives 45.6, which displays as
    // "45%". Because it reads the animated value, the label counts up with the bar.
    val percentLabel = "${(animatedProgress * 100).toInt()}%"
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(libelsBlack)
            .testTag("splash_loading_screen")
    ) {
        // Both branches use the same layout. The 148 dp bottom padding keeps the image above the
        // area where the bottom overlay is drawn.
        if (customSplashBitmap != null) {
            Image(
                bitmap = customSplashBitmap,
                contentDescription = "Splash Screen Sekolah",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .padding(start = 8.dp, top = 12.dp, end = 8.dp, bottom = 148.dp)
            )
        } else {
            Image(
                painter = painterResource(id = R.drawable.splash_libels_poster),
                contentDescription = "Splash Screen Example High School Libels",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .padding(start = 8.dp, top = 12.dp, end = 8.dp, bottom = 148.dp)
            )
        }
        // Declared after the image, so it draws on top. The gradient fades from transparent to
        // black, letting the image blend into the panel. `navigationBarsPadding` keeps the content
        // above the system navigation bar.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Transparent,
                            Color(0xD9000000),
                            libelsBlack
                        )
                    )
                )
                .navigationBarsPadding()
                .padding(horizontal = 28.dp, vertical = 16.dp)
        ) {
            // `widthIn(max = 420.dp)` caps the column on wide screens, and `align(Center)` centres
            // it within the panel.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 420.dp)
                    .align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = loadingMessage,
                    textAlign = TextAlign.Center,
                    color = libelsCream,
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                    modifier = Modifier.testTag("splash_loading_message")
                )
                // The lambda form reads `animatedProgress` at draw time. A zero gap and an empty
                // stop indicator give one continuous rounded bar spanning 76% of the column width.
                LinearProgressIndicator(
                    progress = { animatedProgress },
                    color = libelsToscaLight,
                    trackColor = libelsWhite.copy(alpha = 0.20f),
                    strokeCap = StrokeCap.Round,
                    gapSize = 0.dp,
                    drawStopIndicator = {},
                    modifier = Modifier
                        .fillMaxWidth(0.76f)
                        .height(6.dp)
                        .clip(RoundedCornerShape(50))
                        .testTag("splash_loading_progress")
                )
                // Uses a monospace font so the characters keep equal widths as the number changes.
                Text(
                    text = percentLabel,
                    textAlign = TextAlign.Center,
                    color = libelsOrange,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = jetBrainsMonoFontFamily
                    )
                )
                Spacer(modifier = Modifier.height(6.dp))
                // The cream colour at 85% alpha renders the footer slightly dimmer than the
                // loading message.
                AppCopyrightFooter(
                    institutionName = institutionName,
                    customFooterText = customFooterText,
                    textColor = libelsCream.copy(alpha = 0.85f)
                )
            }
        }
    }
}
