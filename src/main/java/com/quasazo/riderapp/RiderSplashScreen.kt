/*
 * Fills the screen with a white backdrop and centres the launch splash image in a box sized
 * relative to the available space.
 */
package com.quasazo.riderapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun RiderSplashScreen() {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        // For example, a 360dp-wide screen gives 295.2dp, and a 600dp-wide one is capped at 460dp;
        // ContentScale.Fit keeps the image's aspect ratio inside this box.
        val splashWidth = (maxWidth * 0.82f).coerceAtMost(460.dp)
        val splashHeight = (maxHeight * 0.52f).coerceAtMost(400.dp)
        // A null contentDescription marks the image as decorative, so accessibility services skip
        // it.
        Image(
            painter = painterResource(R.drawable.launch_screen_splash),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .width(splashWidth)
                .height(splashHeight)
        )
    }
}
