package com.draletra.util

/**
 * Strip everything that isn't a digit and, for values longer than 9 digits, drop the UA country
 * code "380" (or a leading 0), so a value typed as any of "+380501234567", "380501234567" or
 * "0501234567" collapses to the same subscriber number ("501234567"). The result is capped at
 * 9 characters.
 */
fun normalizeUaSubscriber(input: String): String {
    val digits = input.filter { it.isDigit() }
    val stripped = when {
        // Stripping applies only above 9 digits, so a 9-digit value starting with 0 stays as
        // typed.
        digits.length > 9 && digits.startsWith("380") -> digits.drop(3)
        digits.length > 9 && digits.startsWith("0") -> digits.drop(1)
        else -> digits
    }
    // Any remaining extra digits are cut to the first 9.
    return stripped.take(9)
}
