/*
 * Provides the splash logo as content for a BoxWithConstraints, so it can size itself from the
 * box's constraints.
 */
package com.quasazo.riderapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

/** 스플래시 화면의 로고. 화면 높이의 10%만큼 아래 여백을 둔다. */
internal object SplashLogo {
   internal val content: @Composable BoxWithConstraintsScope.() -> Unit = {
      Image(
         painter = painterResource(R.drawable.splash_logo),
         contentDescription = "예시상점",
         modifier = Modifier.padding(bottom = maxHeight * 0.1f).fillMaxWidth(0.55f),
         contentScale = ContentScale.Fit,
      )
   }
}
