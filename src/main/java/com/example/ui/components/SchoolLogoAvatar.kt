package com.example.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.example.R
import java.io.File

@Composable
fun SchoolLogoAvatar(sizeDp: Dp, brandingLogoPath: String?, brandingVersion: Int) {
    val logoBitmap = remember(brandingLogoPath, brandingVersion) {
        if (brandingLogoPath.isNullOrBlank()) return@remember null
        try {
            val file = File(brandingLogoPath)
            if (file.exists() && file.length() > 0L) BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap() else null
        } catch (e: Exception) {
            null
        }
    }
    val modifier = Modifier.size(sizeDp).clip(CircleShape).testTag("school_logo_avatar")
    if (logoBitmap != null) {
        Image(bitmap = logoBitmap, contentDescription = "Logo Sekolah", contentScale = ContentScale.Crop, modifier = modifier)
    } else {
        Image(
            painter = painterResource(R.drawable.ic_default_school_crest),
            contentDescription = "Logo Sekolah",
            contentScale = ContentScale.Crop,
            modifier = modifier
        )
    }
}
