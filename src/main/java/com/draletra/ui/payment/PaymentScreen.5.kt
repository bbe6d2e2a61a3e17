package com.draletra.ui.payment

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draletra.payments.NbuQr
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius

@Composable
private fun TemplateForm(initial: PayTemplate?, busy: Boolean, embedded: Boolean = false, onSave: (PayTemplate) -> Unit) {
    // The fields are seeded from initial only on first composition, because remember has no key. A
    // later change to initial does not reset what the user typed.
    val label = remember { mutableStateOf(initial?.label ?: "") }
    val name = remember { mutableStateOf(initial?.recipientName ?: "") }
    val iban = remember { mutableStateOf(initial?.iban ?: "") }
    val code = remember { mutableStateOf(initial?.recipientCode ?: "") }
    val purpose = remember { mutableStateOf(initial?.purpose ?: "") }
    val err = remember { mutableStateOf<String?>(null) }

    // Shared form body, placed either directly in a Column or inside a Card.
    val content: @Composable ColumnScope.() -> Unit = {
        OutlinedTextField(label.value, { label.value = it }, label = { Text("Назва шаблону") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(name.value, { name.value = it }, label = { Text("Отримувач") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            iban.value, { iban.value = it.uppercase().filter { c -> c.isLetterOrDigit() }.take(29) },
            label = { Text("IBAN") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            code.value, { code.value = it.filter { c -> c.isDigit() }.take(10) },
            label = { Text("Код (ЄДРПОУ / ІПН)") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(purpose.value, { purpose.value = it }, label = { Text("Призначення") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        err.value?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = {
                when {
                    // Checks run in order and only the first failure is shown. A valid IBAN with a
                    // bad code reports the code, and only then. A new template (initial is null)
                    // is saved with an empty id.
                    !NbuQr.isValidIban(iban.value) -> err.value = "Невірний IBAN (UA + 27 цифр)"
                    // The code is optional, so an empty value passes. Input is already limited to
                    // digits and capped at 10, so only lengths 1–7 and 9 reach this error.
                    code.value.isNotEmpty() && code.value.length !in setOf(8, 10) -> err.value = "Код: 8 або 10 цифр"
                    else -> onSave(PayTemplate(initial?.id ?: "", label.value.trim(), iban.value.trim(), name.value.trim(), code.value.trim(), purpose.value.trim()))
                }
            },
            enabled = !busy, modifier = Modifier.fillMaxWidth().height(50.dp),
            colors = ButtonDefaults.buttonColors(containerColor = DraletraColors.Green),
        ) {
            // The spinner replaces the label while busy, and the button is disabled, so a second
            // save cannot start.
            if (busy) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
            else Text("Зберегти", fontWeight = FontWeight.Medium)
        }
    }

    // Embedded mode drops the Card and its 16.dp padding, leaving the framing to the host.
    if (embedded) Column { content() }
    else Card(modifier = Modifier.fillMaxWidth(), shape = DraletraRadius.lg, colors = CardDefaults.cardColors(containerColor = DraletraColors.Surface)) {
        Column(Modifier.padding(16.dp)) { content() }
    }
}
