package com.draletra.ui.payment

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draletra.data.api.DraletraApi
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file is one part of the payment screen's top-level code. It shows the
// payment intro composable and the helpers that launch template edits, open the
// payment page and handle the template selected on the pager.
// Members used here, declared in other parts:
//   fun paymentScreenTemplates(templatesState: MutableState<List<PayTemplate>>): List<PayTemplate>
//   fun setEditingTemplate(editingState: MutableState<PayTemplate?>, template: PayTemplate?)

@Composable
private fun PaymentIntro(onHowItWorks: () -> Unit) {
    // The explicit newline fixes the title break instead of leaving it to wrapping.
    Text("💳 Приймайте оплату\nпереказом на IBAN",
        fontSize = 22.sp, fontWeight = FontWeight.Bold, color = DraletraColors.textPrimary,
        textAlign = TextAlign.Center, lineHeight = 28.sp, modifier = Modifier.fillMaxWidth())
    // These children have no container of their own, so the caller's layout arranges them.
    Spacer(Modifier.height(14.dp))
    Surface(shape = DraletraRadius.pill, color = DraletraColors.greenBg) {
        Text("БЕЗКІШТОВНО  ·  без своєї FOP",
            color = DraletraColors.green, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
    }
    Spacer(Modifier.height(20.dp))
    val bullets = listOf(
        "Перекази картка → картка, на рахунок ФОП чи іншої юр. особи.",
        "Клієнт платить за QR-кодом або посиланням — без готівки й терміналів.",
        "Гроші йдуть напряму вам — банк відкривається з уже заповненими реквізитами та сумою.",
        "Реквізити вводите один раз; можна додати кілька карток і швидко перемикатися.",
        "Зараз безкоштовно — згодом за платною підпискою."
    )
    bullets.forEach { b ->
        val txt = buildAnnotatedString {
            // Only the check mark is green and bold; the bullet text keeps the default style.
            withStyle(SpanStyle(color = DraletraColors.green, fontWeight = FontWeight.Bold)) { append("✓  ") }
            append(b)
        }
        Text(txt, fontSize = 16.sp, lineHeight = 23.sp, color = DraletraColors.textPrimary,
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp))
    }
    Spacer(Modifier.height(16.dp))
    // fillMaxWidth comes before clickable, so the tap target spans the full row, not just the
    // text.
    Text("Як це працює? Докладніше →",
        color = DraletraColors.green, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().clickable { onHowItWorks() })
}

private fun sendSelectedTemplate(
    scope: CoroutineScope,
    templates: MutableState<List<PayTemplate>>,
    api: DraletraApi,
    sending: MutableState<Boolean>,
    status: MutableState<String?>,
    currentPage: MutableIntState,
    onSessionExpired: () -> Unit,
    template: PayTemplate
) {
    // Returns at once; the send runs in scope and is cancelled with it, so callers must not assume
    // it has finished.
    scope.launch { sendTemplate(template, templates, api, sending, status, currentPage, onSessionExpired) }
}

private fun isFormShown(showForm: MutableState<Boolean>): Boolean = showForm.value

private fun setFormShown(showForm: MutableState<Boolean>, value: Boolean) {
    showForm.value = value
}

private fun selectCurrentPageTemplate(
    pagerState: PagerState,
    templates: MutableState<List<PayTemplate>>,
    editTemplate: MutableState<PayTemplate?>
) {
    // getOrNull yields null when the pager's current page has no template (empty list or a page
    // index past the end), so editing is cleared instead of throwing.
    setEditingTemplate(editTemplate, paymentScreenTemplates(templates).getOrNull(pagerState.currentPage))
}

private fun createTemplateFromEditor(
    scope: CoroutineScope,
    templates: MutableState<List<PayTemplate>>,
    editTemplate: PayTemplate,
    api: DraletraApi,
    sending: MutableState<Boolean>,
    status: MutableState<String?>,
    currentPage: MutableIntState,
    onSessionExpired: () -> Unit,
    editTemplateState: MutableState<PayTemplate?>
) {
    // The template is captured as passed; later edits to the editor state do not reach this
    // request.
    scope.launch {
        saveNewTemplate(templates, editTemplate, api, sending, status, currentPage, onSessionExpired, editTemplateState)
    }
}

private fun updateTemplateFromEditor(
    scope: CoroutineScope,
    templates: MutableState<List<PayTemplate>>,
    original: PayTemplate,
    api: DraletraApi,
    sending: MutableState<Boolean>,
    status: MutableState<String?>,
    currentPage: MutableIntState,
    onSessionExpired: () -> Unit,
    editTemplateState: MutableState<PayTemplate?>,
    edited: PayTemplate
) {
    scope.launch {
        // Both the original and the edited template go to the update. Like the create path, this
        // returns before the request completes.
        sendTemplateUpdate(templates, original, edited, api, sending, status, currentPage, onSessionExpired, editTemplateState)
    }
}

/**
 * The URL is the payHost() value with "/payments.html" appended verbatim, so any trailing slash in
 * the host is kept.
 */
private fun openPaymentPage(thisColumn: ColumnScope, context: Context, api: DraletraApi) {
    // Failures to start the browser are ignored.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${api.payHost()}/payments.html"))) }
}
