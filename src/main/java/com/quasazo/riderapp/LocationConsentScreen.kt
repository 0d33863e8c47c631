/*
 * Shows the location-consent screen as a full-size Material surface holding one padded column: a
 * headline, the explanation of what is collected, then the agree and decline buttons. The caller's
 * two callbacks are handed straight to the buttons, so the screen keeps no state and only reports
 * which button was pressed.
 */
package com.quasazo.riderapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Asks the rider to agree to location collection before tracking starts. The button contents come
 * from LocationConsentButtons.
 */
@Composable
fun LocationConsentScreen(onAgree: () -> Unit, onDecline: () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize()) {
        // spacedBy with CenterVertically puts 16dp between the four children and centers the whole
        // group vertically, instead of packing it at the top.
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, alignment = Alignment.CenterVertically),
        ) {
            Text("위치 정보 수집 동의", style = MaterialTheme.typography.headlineSmall)
            Text("배달 업무를 받는 동안 라이더의 위치를 수집해 서버로 전송합니다. 위치는 배차와 배달 현황 확인에만 쓰이며, 업무 수신을 끄면 수집을 멈춥니다.")
            // The agree button is filled and the decline button is outlined, so agreeing is the
            // emphasized choice; both span the padded width.
            Button(
                onClick = onAgree,
                modifier = Modifier.fillMaxWidth(),
                content = LocationConsentButtons.agreeLabel,
            )
            // Gets its label from the same object as the agree button, so both labels are edited
            // in one place.
            OutlinedButton(
                onClick = onDecline,
                modifier = Modifier.fillMaxWidth(),
                content = LocationConsentButtons.declineLabel,
            )
        }
    }
}
