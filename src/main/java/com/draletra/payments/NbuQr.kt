package com.draletra.payments

import android.util.Base64
import java.util.Locale

/**
 * Формування платіжних QR-посилань НБУ (bank.gov.ua/qr/<base64url(BCD)>).
 */
object NbuQr {
    const val QR_BASE = "https://bank.gov.ua/qr/"

    val IBAN_RE = Regex("^UA\\d{27}$")

    /** IBAN: пробіли і \r\n геть, у верхній регістр */
    fun normalizeIban(iban: String): String =
        iban.replace(Regex("[\\r\\n]+"), " ").uppercase().replace(Regex("\\s+"), "").take(40)

    /** Білий список символів призначення (букви/цифри збережуться). */
    fun sanitizePurpose(s: String): String =
        s.replace(Regex("[^\\p{L}\\p{N} .,\\-/()№]"), "").replace(Regex("\\s+"), " ").trim().take(140)

    /** 320 → "UAH3.2"; порожньо, якщо суми немає */
    fun formatAmount(kopecks: Long?): String {
        // Null, zero or negative amounts all yield an empty amount field, so the block carries no
        // sum.
        if (kopecks == null || kopecks <= 0) return ""
        val uah = kopecks / 100.0
        // Locale.US forces a dot separator; the regex then strips trailing zeros: 320 → "3.20" →
        // "3.2", 10000 → "100.00" → "100".
        val s = String.format(Locale.US, "%.2f", uah)
            .replace(Regex("\\.?0+$"), "")
        return "UAH$s"
    }

    // URL_SAFE | NO_WRAP | NO_PADDING
    private fun base64url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    /**
     * Блок BCD версії 002; кожне поле — окремий рядок.
     */
    fun buildBlock(
        iban: String,
        recipientName: String,
        recipientCode: String,
        purpose: String,
        amountKopecks: Long? = null,
    ): String {
        val ib = normalizeIban(iban)
        // Throws IllegalArgumentException unless the IBAN is UA plus 27 digits; buildLink passes
        // this on.
        require(IBAN_RE.matches(ib)) { "Невірний IBAN (UA + 27 цифр)" }
        // Fields are positional, so empty strings keep the slots of unused fields.
        val fields = listOf(
            "BCD",                                                        // service tag
            "002",                                                        // version
            "1",                                                          // charset
            "UCT",                                                        // ident
            "",                                                           // BIC (опц.)
            Regex("[\\r\\n]+").replace(recipientName, " ").trim().take(38),
            ib,
            formatAmount(amountKopecks),
            Regex("[\\r\\n]+").replace(recipientCode, " ").trim().take(14),
            "",
            "",
            sanitizePurpose(purpose),
            "",
        )
        // Every field, the last empty one included, ends with "\n".
        return fields.joinToString("") { "$it\n" }
    }

    /** Повне посилання bank.gov.ua/qr/... */
    fun buildLink(
        iban: String,
        recipientName: String,
        recipientCode: String,
        purpose: String,
        amountKopecks: Long? = null,
    ): String {
        val block = buildBlock(iban, recipientName, recipientCode, purpose, amountKopecks)
        val bytes = block.toByteArray(Charsets.UTF_8)
        // URL-safe alphabet, no wrapping and no padding keep the payload usable as a single path
        // segment.
        return QR_BASE + base64url(bytes)
    }

    /**
     * Дістає base64url-payload із посилання bank.gov.ua/qr/...
     * (або й ні — вхід може бути вже голим payload).
     */
    fun payloadOf(linkOrPayload: String): String {
        val i = linkOrPayload.indexOf("/qr/")
        // Takes everything after the first "/qr/"; input without it is returned trimmed as it is.
        val tail = if (i >= 0) linkOrPayload.substring(i + 4) else linkOrPayload
        return tail.trim()
    }

    fun isValidIban(iban: String) = IBAN_RE.matches(normalizeIban(iban))
}
