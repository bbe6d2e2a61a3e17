package com.draletra.ui.onboarding

import androidx.compose.ui.text.input.OffsetMapping

class PhoneMaskOffsetMapping(private val d: String) : OffsetMapping {
    override fun originalToTransformed(offset: Int): Int = phoneMaskOriginalToTransformed(d, offset)
    override fun transformedToOriginal(offset: Int): Int = when {
        // Offsets inside the mask prefix map to the start of the input
        offset <= 5  -> 0
        else -> (0 until d.length).takeWhile { offset >= phoneMaskOriginalToTransformed(d, it + 1) }.size
    }
}
