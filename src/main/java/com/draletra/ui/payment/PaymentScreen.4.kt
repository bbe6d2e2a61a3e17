package com.draletra.ui.payment

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draletra.payments.NbuQr
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
private fun ActiveTemplate(
    t: PayTemplate,
    payHost: String,
    slug: String,
    onShare: (String) -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    // Keyed on t.id so switching templates clears the amount and restores that template's purpose.
    var amount by remember(t.id) { mutableStateOf("") }
    var purpose by remember(t.id) { mutableStateOf(t.purpose) }
    var qr by remember { mutableStateOf<Bitmap?>(null) }
    var copied by remember { mutableStateOf(false) }
    // Keyed on template, amount and purpose so the link rebuilds on every edit. Any exception from
    // building the link or from amountKopecks becomes null, which hides the QR and disables both
    // buttons.
    val link = remember(t.id, amount, purpose) {
        runCatching {
            NbuQr.buildLink(t.iban, t.recipientName, t.recipientCode, purpose, amountKopecks(amount))
        }.getOrNull()
    }
    val payUrl = link?.let { "$payHost/pay?d=${NbuQr.payloadOf(it)}&t=$slug" }
    // Keyed on payUrl, so each edit cancels the previous run and encodes the newer URL. The QR
    // bitmap is built on Dispatchers.Default to keep encoding off the main thread. A null payUrl
    // clears the QR to null.
    LaunchedEffect(payUrl) {
        qr = payUrl?.let { withContext(Dispatchers.Default) { qrBitmapFor(it) } }
    }
    // Reset the "copied" state after a short delay
    LaunchedEffect(copied) {
        // Keyed on copied, so pressing Copy again while it is still true does not restart the
        // 2-second timer.
        if (copied) {
            delay(2000)
            copied = false
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // Falls back to the recipient name, then to a fixed caption, when the label is blank.
        val title = t.label.ifBlank {
            t.recipientName.ifBlank { "Реквізити" }
        }
        Text(title, fontSize = 18.sp, color = DraletraColors.textPrimary, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(14.dp))

        Card(
            shape = DraletraRadius.lg,
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(4.dp),
        ) {
            Box(
                Modifier.padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                // Copy the delegated state into a local so it can be smart-cast to non-null.
                val bmp = qr
                if (bmp != null) {
                    Image(
                        bmp.asImageBitmap(), "QR для оплати",
                        modifier = Modifier.size(240.dp).clip(DraletraRadius.md),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    Box(Modifier.size(240.dp), contentAlignment = Alignment.Center) {
                        Text("Введіть коректні\nреквізити", color = DraletraColors.muted, textAlign = TextAlign.Center)
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text("Скануйте QR у застосунку банку", color = DraletraColors.muted, fontSize = 13.sp)

        Spacer(Modifier.height(16.dp))

        OutlinedTextField(
            value = amount,
            onValueChange = { v -> amount = v.filter { it.isDigit() || it == '.' || it == ',' } },
            label = { Text("Сума, грн") },
            placeholder = { Text("0,00 (не обов'язково)") },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = purpose,
            onValueChange = { purpose = it.take(140) },
            label = { Text("Призначення платежу") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )

        Spacer(Modifier.height(14.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Snapshot payUrl so the click lambdas can smart-cast it to non-null.
            val url = payUrl
            Button(
                onClick = {
                    if (url != null) {
                        clipboard.setText(AnnotatedString(url))
                        // Sets the flag that turns the button green and starts the reset timer.
                        copied = true
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = url != null,
                shape = DraletraRadius.xl,
                colors = ButtonDefaults.buttonColors(
                    if (copied) DraletraColors.green else DraletraColors.textPrimary
                ),
            ) {
                Icon(Icons.Default.ContentCopy, null, Modifier.size(18.dp), tint = Color.White)
                Spacer(Modifier.width(6.dp))
                Text(
                    if (copied) "Скопійовано!" else "Копіювати",
                    color = Color.White, fontWeight = FontWeight.Bold
                )
            }
            OutlinedButton(
                onClick = { if (url != null) onShare(url) },
                modifier = Modifier.weight(1f),
                enabled = url != null,
                shape = DraletraRadius.xl,
            ) { Text("Надіслати", fontWeight = FontWeight.SemiBold) }
        }
        Spacer(Modifier.height(12.dp))
    }
}
