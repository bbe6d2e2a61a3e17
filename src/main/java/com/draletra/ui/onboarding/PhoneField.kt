package com.draletra.ui.onboarding

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

// Роздільники маски "+380 XX XXX XX XX" стоять перед 3-ю, 6-ю і 8-ю цифрою.
private val MASK_GAPS = intArrayOf(2, 5, 7)

/** Позиція курсора в масці для позиції серед [d] (9 цифр після +380). */
internal fun phoneMaskOriginalToTransformed(d: String, offset: Int): Int {
    val o = offset.coerceIn(0, d.length)
    return 5 + o + MASK_GAPS.count { o > it }
}

private fun phoneMask(d: String): String =
    "+380 " + d.mapIndexed { i, c -> if (i in MASK_GAPS) " $c" else "$c" }.joinToString("")

/** Поле телефону: зберігає "+380XXXXXXXXX", показує "+380 XX XXX XX XX". */
@Composable
internal fun PhoneField(value: String, enabled: Boolean, onPhoneChange: (String) -> Unit) {
    // Порожнє значення одразу стає префіксом маски.
    DisposableEffect(Unit) {
        if (value.isBlank()) onPhoneChange("+380")
        PhoneFieldDisposableEffect()
    }
    val d = value.removePrefix("+380")
    OutlinedTextField(
        value = d,
        onValueChange = { t ->
            // Вставлений повний номер (380…) теж приймається.
            val digits = t.filter { it.isDigit() }
            onPhoneChange("+380" + (if (digits.length > 9 && digits.startsWith("380")) digits.drop(3) else digits).take(9))
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text("Телефон") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        visualTransformation = { t -> TransformedText(AnnotatedString(phoneMask(t.text)), PhoneMaskOffsetMapping(t.text)) },
    )
}

class PhoneMaskOffsetMapping(private val d: String) : OffsetMapping {
    override fun originalToTransformed(offset: Int): Int = phoneMaskOriginalToTransformed(d, offset)
    override fun transformedToOriginal(offset: Int): Int = when {
        // Offsets inside the mask prefix map to the start of the input
        offset <= 5  -> 0
        else -> (0 until d.length).takeWhile { offset >= phoneMaskOriginalToTransformed(d, it + 1) }.size
    }
}

/**
 * Nothing is registered, so dispose has nothing to release.
 */
class PhoneFieldDisposableEffect : DisposableEffectResult { override fun dispose() {} }
