/*
 * Holds the agree and decline label contents for the location consent screen's buttons, as
 * row-scoped composable lambdas.
 */
package com.quasazo.riderapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 위치 동의 화면의 버튼 내용. */
internal object LocationConsentButtons {
   internal val agreeLabel: @Composable RowScope.() -> Unit = {
      Text("동의하고 계속")
   }

   internal val declineLabel: @Composable RowScope.() -> Unit = {
      Text("동의하지 않음")
   }
}
