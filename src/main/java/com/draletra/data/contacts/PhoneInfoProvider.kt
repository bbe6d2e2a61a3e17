/*
 * Searches the device phone book for contacts that match a query and rewrites Ukrainian numbers
 * into one form. searchContacts first checks READ_CONTACTS through hasContactsPermission. It then
 * runs a contacts-provider phone filter query on the IO dispatcher. Each row passes through
 * normalizeUaPhone and is keyed by the resulting phone, so the same number written in different
 * formats collapses to one suggestion. A missing permission, a short query, a null cursor or any
 * exception all yield an empty list.
 */
package com.draletra.data.contacts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PhoneInfoProvider {

    fun hasContactsPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Пошук з телефонної книги: збіг за номером АБО за іменем.
     * Повертає до [limit] результатів (за замовчуванням 5), без повторів за номером.
     */
    suspend fun searchContacts(context: Context, query: String, limit: Int = 5): List<ContactSuggestion> =
        withContext(Dispatchers.IO) {
            if (!hasContactsPermission(context)) return@withContext emptyList()
            val q = query.trim()
            // The query is trimmed first, so one-character or blank input skips the provider
            // entirely.
            if (q.length < 2) return@withContext emptyList()
            val uri = Uri.withAppendedPath(
                ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                Uri.encode(q),
            )
            return@withContext runCatching {
                context.contentResolver.query(
                    uri,
                    arrayOf(
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ),
                    null,
                    null,
                    null,
                )?.use { c ->
                    val out = LinkedHashMap<String, ContactSuggestion>()
                    // The limit is checked before each row, so a limit of zero or less returns an
                    // empty list.
                    while (c.moveToNext() && out.size < limit) {
                        val name = c.getString(0)?.trim().orEmpty()
                        var phone = c.getString(1)?.trim().orEmpty()
                        if (name.isEmpty() && phone.isEmpty()) continue
                        // For example, "067 123 45 67" becomes "+380671234567". Numbers that
                        // cannot be normalized stay as trimmed raw text.
                        normalizeUaPhone(phone)?.let { phone = it }
                        // The first name seen for a phone wins, and rows with an empty phone are
                        // dropped.
                        if (phone.isNotEmpty() && phone !in out) {
                            out[phone] = ContactSuggestion(name, phone)
                        }
                    }
                    out.values.toList()
                }.orEmpty()
            }.getOrElse { emptyList() }
        }

    /** Українські номери → +380XXXXXXXXX, інакше null */
    fun normalizeUaPhone(raw: String): String? {
        val digits = raw.filter { it.isDigit() }
        val core = when {
            // For example, "+380 67 123 4567" has 12 digits starting with 380, so core is
            // "671234567".
            digits.startsWith("380") && digits.length == 12 -> digits.drop(3)
            digits.startsWith("0") && digits.length == 10 -> digits.drop(1)
            digits.length == 9 -> digits
            else -> return null
        }
        if (core.length != 9) return null
        return "+380$core"
    }
}
