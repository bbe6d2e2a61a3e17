package com.draletra.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draletra.data.api.DraletraApi
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius
import kotlinx.coroutines.launch
import org.json.JSONObject

// PRO subscription card: current PRO status, IBAN payment links (relative
// paths, prefixed with the API pay host and opened in a browser) and a
// payment claim button. ProInfo itself is in ProInfo.kt.

fun parseProInfo(o: JSONObject) = ProInfo(
    state = o.optString("state", "off"),
    paidUntil = o.optString("paid_until", "").takeIf { it.isNotBlank() },
    gatesEnabled = o.optBoolean("gates_enabled", false),
    priceMonth = o.optJSONObject("prices")?.optInt("month", 199) ?: 199,
    priceYear = o.optJSONObject("prices")?.optInt("year", 1990) ?: 1990,
    configured = o.optBoolean("configured", false),
    payMonth = o.optString("pay_month", "").takeIf { it.isNotBlank() },
    payYear = o.optString("pay_year", "").takeIf { it.isNotBlank() },
    purpose = o.optString("purpose", ""),
    autoVerify = o.optBoolean("auto_verify", false),
)

/**
 * Renders the card for the given API. A non-null headline replaces the default star title;
 * everything else comes from the fetched ProInfo.
 */
@Composable
fun ProCard(api: DraletraApi, headline: String? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var info by remember { mutableStateOf<ProInfo?>(null) }
    var loading by remember { mutableStateOf(true) }
    // A null claimMsg hides the result line. Otherwise claimSent picks its colour, green after a
    // successful send and red after a failure.
    var claimMsg by remember { mutableStateOf<String?>(null) }
    var claimSent by remember { mutableStateOf(false) }
    // The period of the last pay link opened; the claim names it ("month" unless the year was chosen).
    var claimPeriod by remember { mutableStateOf("month") }

    // Keyed on Unit, so the fetch runs only when the card enters composition, not on
    // recomposition. If getPro or parsing throws, info stays null. loading is cleared in both
    // cases, so the card moves from the spinner to either the status or the error text.
    LaunchedEffect(Unit) {
        try { info = parseProInfo(api.getPro()) } catch (_: Exception) {}
        loading = false
    }

    // A null link, which comes from a blank pay_month or pay_year, does nothing. Any exception
    // from startActivity is dropped silently, such as when no app can handle the view intent.
    fun openPay(link: String?) {
        if (link == null) return
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(api.payHost() + link)))
        } catch (_: Exception) {}
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = DraletraRadius.lg,
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(headline ?: "⭐ PRO", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = DraletraColors.textPrimary)
            Spacer(Modifier.height(6.dp))
            // loading is checked first. Otherwise the null info during the fetch would briefly
            // show the failure text.
            when {
                loading -> CircularProgressIndicator(modifier = Modifier.padding(8.dp))
                info == null -> Text("Не вдалося завантажити стан підписки", fontSize = 13.sp, color = DraletraColors.muted)
                else -> {
                    // The earlier info == null branch means info is set here. Copying it into i
                    // gives the rest of the block one stable, non-null value.
                    val i = info!!
                    // "active" with no paidUntil shows an open-ended label, and "grace" shows the
                    // expiry date or nothing. Any other string, including the parser's default
                    // "off", shows the free tier.
                    when (i.state) {
                        "active" -> Text(
                            "🟢 PRO активний" + (if (i.paidUntil != null) " до ${i.paidUntil}" else " (безстроково)"),
                            fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = DraletraColors.green,
                        )
                        "grace" -> Text(
                            "🟡 Підписка закінчилась ${i.paidUntil ?: ""}. Продовжіть, щоб не втратити PRO-функції.",
                            fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF9A5A00),
                        )
                        else -> Text("⚪ Тариф: безкоштовний", fontSize = 14.sp, color = DraletraColors.muted)
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "PRO включає: додаткові поля форми запису, додаткові поля картки клієнта, Оплату через IBAN (QR).",
                        fontSize = 13.sp, color = DraletraColors.textSecondary,
                    )
                    Spacer(Modifier.height(10.dp))
                    // When the server reports the payment setup as not configured, the pay
                    // buttons, the transfer hint and the claim control are all hidden.
                    if (!i.configured) {
                        Text(
                            "Оплата підписки тимчасово недоступна — напишіть через «Зворотний зв'язок».",
                            fontSize = 13.sp, color = DraletraColors.muted,
                        )
                    } else {
                        Button(
                            onClick = { claimPeriod = "month"; openPay(i.payMonth) },
                            modifier = Modifier.fillMaxWidth(),
                            shape = DraletraRadius.xl,
                            colors = ButtonDefaults.buttonColors(containerColor = DraletraColors.green),
                        ) {
                            Text("💳 Оплатити ${i.priceMonth} грн · 1 місяць", fontWeight = FontWeight.SemiBold)
                        }
                        Spacer(Modifier.height(8.dp))
                        Button(
                            onClick = { claimPeriod = "year"; openPay(i.payYear) },
                            modifier = Modifier.fillMaxWidth(),
                            shape = DraletraRadius.xl,
                            colors = ButtonDefaults.buttonColors(containerColor = DraletraColors.green),
                        ) {
                            // The discount is fixed text, not computed from the prices. With the
                            // defaults, 1990 against 12 × 199 = 2388 is about 16.7% less.
                            Text(
                                "💳 Оплатити ${i.priceYear} грн · 12 міс (−17%)",
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        // The purpose string is shown exactly as received. autoVerify only chooses
                        // between the two activation wordings.
                        Text(
                            "Переказ на IBAN (0% комісії). Не змінюйте призначення платежу «${i.purpose}» — " +
                                (if (i.autoVerify) "активація автоматична, зазвичай до 15 хв."
                                else "активація після перевірки надходження."),
                            fontSize = 12.sp, color = DraletraColors.muted,
                        )
                        Spacer(Modifier.height(8.dp))
                        Row {
                            OutlinedButton(
                                onClick = {
                                    if (!claimSent) scope.launch {
                                        try {
                                            api.proClaim(claimPeriod)
                                            claimSent = true
                                            claimMsg = "✓ Надіслано. Якщо платіж дійшов — підписка активується сам."
                                        } catch (_: Exception) { claimMsg = "Не вдалося надіслати." }
                                    }
                                },
                                enabled = !claimSent,
                            ) {
                                Text("Я оплатив")
                            }
                        }
                        // After a send attempt the line shows either the success text or the
                        // failure text. A retry that succeeds replaces the red message with the
                        // green one.
                        if (claimMsg != null) {
                            Spacer(Modifier.height(4.dp))
                            Text(
                                claimMsg!!, fontSize = 12.sp,
                                color = if (claimSent) DraletraColors.green else DraletraColors.red,
                            )
                        }
                    }
                }
            }
        }
    }
}
