/*
 * Renders a collapsible documents group in a settings column, holding three expandable entries
 * with fixed legal texts. LegalSections keeps one remembered flag for the outer group and one for
 * each entry, and hands each entry its flag and a toggle that flips it. LegalSubItem holds no
 * state of its own: it draws a clickable title row with an arrow, shows the body only while
 * expanded, and adds a divider below unless it is marked last.
 */
package com.draletra.ui.legal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draletra.ui.settings.SettingsSection
import com.draletra.ui.theme.DraletraColors

@Composable
fun ColumnScope.LegalSections() {
    // All four flags start false, so everything is collapsed at first; remember keeps them across
    // recompositions, and they reset when this composable leaves composition.
    var docsOpen by remember { mutableStateOf(false) }
    var privacyOpen by remember { mutableStateOf(false) }
    var termsOpen by remember { mutableStateOf(false) }
    var cookiesOpen by remember { mutableStateOf(false) }

    // Each lambda flips only its own flag, so opening one entry leaves the others as they were.
    SettingsSection("\uD83D\uDCC4 Документи", docsOpen, { docsOpen = !docsOpen }) {
        LegalSubItem("Політика конфіденційності", privacyOpen, { privacyOpen = !privacyOpen }, PRIVACY_TEXT)
        LegalSubItem("Умови використання", termsOpen, { termsOpen = !termsOpen }, TERMS_TEXT)
        // With last = true, this entry skips the divider, so no line is drawn under the final
        // entry.
        LegalSubItem("Файли cookie та дані", cookiesOpen, { cookiesOpen = !cookiesOpen }, COOKIES_TEXT, last = true)
    }
}

@Composable
private fun LegalSubItem(title: String, expanded: Boolean, onToggle: () -> Unit, text: String, last: Boolean = false) {
    Column(Modifier.fillMaxWidth()) {
        // Because clickable comes before padding, the 10 dp vertical padding is inside the tap
        // area.
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title all leftover width, which pushes the arrow to the right
            // edge.
            Text(title, color = DraletraColors.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
            Text(if (expanded) "▾" else "▸", color = DraletraColors.muted, fontSize = 14.sp)
        }
        // The body is composed only while expanded, with no animation, so collapsing removes it at
        // once.
        if (expanded) {
            Text(text, color = DraletraColors.textSecondary, fontSize = 13.sp, lineHeight = 19.sp,
                modifier = Modifier.padding(bottom = 10.dp))
        }
        if (!last) HorizontalDivider(color = DraletraColors.divider)
    }
}

/**
 * Raw triple-quoted strings keep line breaks as written, and the blank lines split the text into
 * paragraphs; escapes are not processed, so text pasted in stays literal.
 */
private const val PRIVACY_TEXT = """service.example — платформа онлайн-запису. Ми обробляємо лише дані, потрібні для роботи сервісу.

Які дані: ім'я, телефон, мета запису, дата й час; для бізнесу — назва, адреса, фото, графік роботи. Технічні: токен входу та ідентифікатор пристрою для сповіщень.

Навіщо: створення й керування записами, нагадування, зв'язок між клієнтом і спеціалістом.

Кому передаємо: спеціалісту, до якого ви записуєтесь; Telegram (за вашим бажанням); Google Firebase (push-сповіщення). Ми не продаємо ваші дані та не використовуємо рекламні трекери.

Ваші права: переглянути, виправити чи видалити свої дані — зверніться до спеціаліста або до нас у Telegram @support_example_bot.

Повна версія: service.example/privacy"""

private const val COOKIES_TEXT = """Додаток не використовує рекламні чи трекінгові cookie.

Що зберігається на пристрої:
• Токен входу та базовий профіль — у захищеному сховищі пристрою (EncryptedSharedPreferences), щоб ви не вводили пароль щоразу.
• Ідентифікатор пристрою для push-сповіщень (Google Firebase).

Ці дані зберігаються лише на вашому пристрої й не передаються стороннім сайтам. Вихід з акаунту видаляє токен.

Детальніше: service.example/cookies"""

private const val TERMS_TEXT = """service.example — інструмент онлайн-запису. Послуги надає безпосередньо спеціаліст, до якого ви записуєтесь; платформа лише забезпечує запис і розклад.

Оплата: напряму спеціалісту (переказ на IBAN за його реквізитами/QR). Платформа НЕ приймає й не утримує кошти, не є фінансовим посередником; питання вартості та повернення коштів — між клієнтом і спеціалістом.

Сервіс надається «як є». Видалити профіль можна будь-коли (Профіль → Видалити профіль) — дані стираються через 60 днів.

Застосовне право — України. Повна версія: service.example/terms"""
