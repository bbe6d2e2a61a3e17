/*
 * Shows the user's saved payment details as templates, lets them add, edit or delete them, and for
 * each one shows two QR codes, a shareable payment link and an optional amount. PaymentScreen owns
 * the state holders and starts reload once. reload and persist write into those same holders, and
 * persist sends the full list and replaces the local list with the server's reply. The screen
 * picks one view at a time: the editor, a spinner, the PRO card, the empty-state intro or form, or
 * a pager of ActiveTemplate pages. TemplateForm validates input and emits a PayTemplate, which
 * saveTemplate or the editor persists. ActiveTemplate builds both links from the template plus the
 * local amount and purpose, and renders them through rememberQrBitmap.
 */
package com.draletra.ui.payment

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import com.draletra.payments.NbuQr
import com.draletra.ui.mypage.generateQr
import com.draletra.ui.settings.parseProInfo
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps the array in index order, so page order follows the server's order. optString gives missing
 * keys an empty field rather than throwing. A non-object element makes getJSONObject throw, and
 * reload or persist catches that into error.
 */
private fun parseTemplates(arr: JSONArray): List<PayTemplate> =
    (0 until arr.length()).map { idx ->
        val o = arr.getJSONObject(idx)
        PayTemplate(
            id = o.optString("id"),
            label = o.optString("label"),
            iban = o.optString("iban"),
            recipientName = o.optString("recipient_name"),
            recipientCode = o.optString("recipient_code"),
            purpose = o.optString("purpose"),
        )
    }

/**
 * Writes the same snake_case keys that parseTemplates reads, so a template survives the round trip
 * through savePaymentTemplates unchanged.
 */
private fun PayTemplate.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("label", label)
    .put("iban", iban)
    .put("recipient_name", recipientName)
    .put("recipient_code", recipientCode)
    .put("purpose", purpose)

/**
 * Turns typed text into minor units, or null when it is not a positive number. A comma is accepted
 * as the decimal mark: "70,5" becomes "70.5", then 70.5, then round(7050.0) = 7050. "3" gives 300.
 * "0", "-2", "." and "" all give null.
 */
private fun amountKopecks(s: String): Long? {
    val v = s.replace(',', '.').trim().toDoubleOrNull() ?: return null
    if (v <= 0) return null
    return Math.round(100 * v)
}

/**
 * A message containing "HTTP 401" ends the session and leaves error untouched. Any other failure
 * stores its message, and a null message sets error to null.
 */
private fun handleError(onSessionExpired: () -> Unit, error: MutableState<String?>, e: Exception) {
    if ((e.message ?: "").contains("HTTP 401")) onSessionExpired() else {
        error.value = e.message
    }
}

/**
 * Sets loading, clears error, refreshes the PRO flag, then loads templates. Both calls are
 * wrapped, so loading is reset to false on every path. If the PRO lookup throws, proAllowed keeps
 * its prior value. A reply without a "templates" array yields an empty list.
 */
private suspend fun reload(api: DraletraApi, loading: MutableState<Boolean>, error: MutableState<String?>, proAllowed: MutableState<Boolean>, templates: MutableState<List<PayTemplate>>, selected: MutableIntState, onSessionExpired: () -> Unit) {
    loading.value = true; error.value = null
    // A failed pro lookup is ignored; the templates are still loaded.
    try { val pro = parseProInfo(api.getPro()); proAllowed.value = pro.allowed } catch (e: Exception) { }
    try {
        val arr = api.getPaymentTemplates().optJSONArray("templates") ?: JSONArray()
        templates.value = parseTemplates(arr)
        // Pulls selected back inside the new list. For example, selected 3 with 2 templates gives
        // 1, and an empty list gives -1 coerced to 0.
        if (selected.intValue >= templates.value.size) selected.intValue = (templates.value.size - 1).coerceAtLeast(0)
    } catch (e: Exception) { handleError(onSessionExpired, error, e) }
    loading.value = false
}

/**
 * Sends the whole list, so the server receives the full set to store, and adopts the reply as the
 * new local list. error is cleared first so that callers can test error == null afterwards. busy
 * stays true for the whole call and blocks further saves.
 */
private suspend fun persist(api: DraletraApi, busy: MutableState<Boolean>, error: MutableState<String?>, templates: MutableState<List<PayTemplate>>, selected: MutableIntState, onSessionExpired: () -> Unit, list: List<PayTemplate>) {
    busy.value = true; error.value = null
    try {
        // Templates are serialized in list order, which becomes the order of the reply and so of
        // the pager pages.
        val arr = JSONArray(); list.forEach { arr.put(it.toJson()) }
        val saved = api.savePaymentTemplates(arr).optJSONArray("templates") ?: JSONArray()
        templates.value = parseTemplates(saved)
        // Same clamp as in reload. Deleting the last of three templates while it is selected moves
        // selected from 2 to 1.
        if (selected.intValue >= templates.value.size) selected.intValue = (templates.value.size - 1).coerceAtLeast(0)
    } catch (e: Exception) { handleError(onSessionExpired, error, e) }
    busy.value = false
}

/** Посилання НБУ (bank.gov.ua/qr/...) з реквізитами шаблону; null, якщо IBAN не UA + 27 цифр. */
private fun DraletraApi.Companion.bankDeepLink(t: PayTemplate, amountKopecks: Long? = null): String? =
    runCatching { NbuQr.buildLink(t.iban, t.recipientName, t.recipientCode, t.purpose, amountKopecks) }.getOrNull()

/** Сторінка оплати: <payHost>/pay?d=<payload НБУ>&t=<slug>. */
private fun DraletraApi.Companion.payOpenerUrl(payHost: String, slug: String, t: PayTemplate, amountKopecks: Long?): String? =
    bankDeepLink(t, amountKopecks)?.let { "$payHost/pay?d=${NbuQr.payloadOf(it)}&t=$slug" }

/**
 * Color.parseColor accepts "#RRGGBB" and "#AARRGGBB" strings and throws IllegalArgumentException
 * on anything else.
 */
private fun String.toAndroidColor(): Int = android.graphics.Color.parseColor(this)

/** QR тексту у кольорі [color]; null, якщо тексту немає або кодування не вдалося. */
@Composable
private fun rememberQrBitmap(text: String?, sizePx: Int, color: Int): Bitmap? = remember(text, sizePx, color) {
    // Keyed on text, size and color, so the bitmap is rebuilt only when one of them changes. A
    // null text skips encoding, and any exception from generateQr or the pixel calls becomes null.
    if (text == null) null else runCatching {
        generateQr(text, sizePx).also { bmp ->
            val px = IntArray(sizePx * sizePx)
            // Width, height and stride are all sizePx, so one read covers the whole bitmap only
            // when it is exactly sizePx square. A smaller bitmap makes getPixels throw, which the
            // runCatching turns into null.
            bmp.getPixels(px, 0, sizePx, 0, 0, sizePx, sizePx)
            // Only pixels exactly equal to opaque black are replaced. White and any other value
            // keep their color.
            for (i in px.indices) if (px[i] == android.graphics.Color.BLACK) px[i] = color
            // setPixels throws on an immutable bitmap, and that also ends in a null result.
            bmp.setPixels(px, 0, sizePx, 0, 0, sizePx, sizePx)
        }
    }.getOrNull()
}

/** Зберігає QR у галерею (MediaStore) і каже, чи вдалося. */
private fun saveQr(context: Context, bitmap: Bitmap?) {
    // A null bitmap gives false without touching MediaStore. Otherwise ok is the return value of
    // compress, and any exception inside the block gives false.
    val ok = bitmap != null && runCatching {
        val values = ContentValues().apply {
            // The millisecond timestamp gives each saved file its own display name.
            put(MediaStore.Images.Media.DISPLAY_NAME, "draletra-qr-${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        }
        // insert may return null. The !! turns that into an exception, which the surrounding
        // runCatching reports as a failed save.
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        // use closes the stream even when compress throws.
        context.contentResolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.getOrDefault(false)
    // A toast is shown on both outcomes, so the tap always gets a visible result.
    Toast.makeText(context, if (ok) "QR збережено в галерею" else "Не вдалося зберегти QR", Toast.LENGTH_SHORT).show()
}

/**
 * Opens the payments page of the pay host with a view intent from the given context.
 */
private fun openPaymentPage(context: Context, api: DraletraApi) {
    // Failures to start the browser are ignored.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${api.payHost()}/payments.html"))) }
}

/**
 * Entry screen for payments. The two callbacks have empty defaults, and a 401 from any request
 * ends in onSessionExpired.
 */
@Composable
fun PaymentScreen(onSessionExpired: () -> Unit = {}, onOpenBooking: (Long) -> Unit = {}) {
    val ctx = LocalContext.current
    // Remembered without keys, so the storage object is fetched once per composition of this
    // screen.
    val store = remember { AuthStorage.get(ctx) }
    val scope = rememberCoroutineScope()
    // Built once from the stored base URL, slug and token, with nulls replaced by empty strings.
    // Later changes to the store do not rebuild it here.
    val api = remember { DraletraApi(store.baseUrl ?: "", store.slug ?: "", store.token) }

    // The state holders are handed to reload/persist; the delegates below read and write the same
    // values.
    val templatesState = remember { mutableStateOf<List<PayTemplate>>(emptyList()) }
    var templates by templatesState
    // Starts true so the spinner shows before the first reload has run.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    // Index of the chosen template. reload and persist clamp it, and the pager writes it on every
    // page change.
    val selectedState = remember { mutableIntStateOf(0) }
    var selected by selectedState
    // showAdd opens the add dialog over the list. A non-null editing value replaces the whole
    // screen with the editor.
    var showAdd by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<PayTemplate?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Starts true, so the PRO card is not shown while loading. Because reload ignores a failed
    // lookup, it also stays true in that case.
    val proAllowedState = remember { mutableStateOf(true) }
    var proAllowed by proAllowedState

    // The server's reply becomes the list; a failure is shown in error, a 401 ends the session.
    suspend fun persist(list: List<PayTemplate>) =
        persist(api, busyState, errorState, templatesState, selectedState, onSessionExpired, list)

    // Keyed on Unit, so it runs once when the screen enters composition and is cancelled when the
    // screen leaves.
    LaunchedEffect(Unit) { reload(api, loadingState, errorState, proAllowedState, templatesState, selectedState, onSessionExpired) }

    // busy blocks a second save while one is in flight. The request carries the whole current list
    // with t appended; the server's list replaces the local one only if the call succeeds.
    suspend fun saveTemplate(t: PayTemplate) {
        if (busy) { return }
        // Spaces are removed before counting. "UA12 3456" counts as 8 characters and is rejected
        // here.
        if (t.iban.replace(" ", "").length < 15) {
            error = "IBAN має бути не коротшим за 15 символів"
            return
        }
        // A name of only spaces counts as empty.
        if (t.recipientName.trim().isEmpty()) {
            error = "Вкажіть ПІБ або назву отримувача"
            return
        }
        // Appends t at the end of the current list and saves the result.
        persist(templates + t)
        // On success the last index is selected. For example, two templates plus one new one gives
        // selected = 2.
        if (error == null) selected = templates.size - 1
    }

    // While a template is being edited, this branch is the whole screen. It returns early, so the
    // pager and the add dialog are not composed.
    editing?.let { ed ->
        // «Редагувати» — отдельный экран; busy/error общие.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(com.draletra.ui.theme.DraletraColors.background)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Leaves the editor without saving anything.
            TextButton(onClick = { editing = null }) { Text("‹ Назад", color = com.draletra.ui.theme.DraletraColors.green) }
            Text("Редагувати реквізити", color = com.draletra.ui.theme.DraletraColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            // Shows the screen-wide error, so a message set in the list view is still visible
            // here.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp); Spacer(Modifier.height(8.dp)) }
            // The form is keyed on ed, so opening a different template refills the fields. false
            // selects the card layout.
            TemplateForm(ed, busy, false) { t ->
                // As on add, a recipient is required (the form itself checks the IBAN).
                if (t.recipientName.trim().isEmpty()) { error = "Вкажіть ПІБ або назву отримувача"; return@TemplateForm }
                // The edited template keeps its place in the list.
                val updated = templates.map { if (it == ed) t else it }
                // Entries equal to ed are replaced by t in place, and the busy check runs again
                // inside the coroutine just before saving.
                scope.launch {
                    if (busy) return@launch
                    persist(updated)
                    if (error == null) {
                        // Selects the edited template's position. Editing the second of three
                        // gives 1, and an indexOf of -1 is coerced to 0.
                        selected = updated.indexOf(t).coerceAtLeast(0)
                        // The editor closes only on success. On failure it stays open with the
                        // error shown above the form.
                        editing = null
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // Drops only the position of ed. If ed is no longer in the list, idx is -1 and the
            // unchanged list is saved. persist then clamps selected if it now points past the end.
            TextButton(onClick = {
                val idx = templates.indexOf(ed)
                val updated = templates.filterIndexed { i, _ -> i != idx }
                scope.launch {
                    if (busy) return@launch
                    persist(updated)
                    if (error == null) editing = null
                }
            }) { Text("Видалити реквізити", color = MaterialTheme.colorScheme.error) }
        }
        // Ends this composable for the editing frame.
        return
    }

    when {
        // Branches are tried in order: loading, then the PRO gate, then the empty list, then the
        // pager. A user without PRO sees the card even when templates exist.
        loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        // Без PRO — карточка подписки вместо шаблонов.
        !proAllowed -> Column(
            modifier = Modifier
                .fillMaxSize()
                .background(com.draletra.ui.theme.DraletraColors.background)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Text("Оплата", color = com.draletra.ui.theme.DraletraColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(
                "Приймайте оплату за QR і посиланням без комісії — на тарифі ⭐ PRO.",
                color = com.draletra.ui.theme.DraletraColors.textSecondary, fontSize = 14.sp,
            )
            Spacer(Modifier.height(12.dp))
            // Passes the api and a title to the shared PRO card from settings.
            com.draletra.ui.settings.ProCard(api, "🔒 Функція PRO")
        }
        // No templates: an intro with an add button, or the inline form once that button is
        // pressed.
        templates.isEmpty() -> {
            // Remembered inside this branch, so it resets once the branch leaves composition, for
            // example when the first save makes the list non-empty.
            var showForm by remember { mutableStateOf(false) }
            if (showForm) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(com.draletra.ui.theme.DraletraColors.background)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("Оплата", color = com.draletra.ui.theme.DraletraColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp); Spacer(Modifier.height(8.dp)) }
                    // Saves through saveTemplate. On success the list is non-empty and the next
                    // frame shows the pager instead.
                    TemplateForm(null, busy, false) { t ->
                        scope.launch { saveTemplate(t) }
                    }
                }
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(com.draletra.ui.theme.DraletraColors.background)
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Load or save errors appear above the intro, centered to match it.
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, textAlign = TextAlign.Center); Spacer(Modifier.height(10.dp)) }
                    PaymentIntro {
                        // Opens the pay host's payments page in whatever app handles ACTION_VIEW.
                        openPaymentPage(ctx, api)
                    }
                    Spacer(Modifier.height(28.dp))
                    // Only reveals the form. Nothing is sent until the form is saved.
                    Button(
                        onClick = { showForm = true },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = com.draletra.ui.theme.DraletraRadius.xl,
                        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                            containerColor = com.draletra.ui.theme.DraletraColors.green,
                        ),
                    ) { Text("Додати реквізити") }
                }
            }
        }
        else -> {
            // Page count for this frame, used for the initial clamp and for the dot indicators.
            val pageCount = templates.size
            // initialPage is read only when the state is first created. For example, selected 5
            // with 3 templates starts on page 2. The count lambda reads templates.size, so the
            // pager follows later list changes.
            val pagerState = androidx.compose.foundation.pager.rememberPagerState(
                initialPage = selected.coerceIn(0, (pageCount - 1).coerceAtLeast(0)),
            ) { templates.size }
            // Свайп меняет шаблон → синхронизируем выбранного (для actions редактировать/удалить)
            androidx.compose.runtime.LaunchedEffect(pagerState.currentPage) {
                // Runs on each page change, so selected always tracks the page in view.
                selected = pagerState.currentPage
            }
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(com.draletra.ui.theme.DraletraColors.background),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, top = 10.dp, end = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Оплата",
                        color = com.draletra.ui.theme.DraletraColors.textPrimary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                    // Edits the page in view rather than selected. getOrNull ignores a page index
                    // that is no longer in the list.
                    IconButton(onClick = {
                        val cur = templates.getOrNull(pagerState.currentPage)
                        if (cur != null) editing = cur
                    }) {
                        Icon(
                            androidx.compose.material.icons.Icons.Outlined.Edit,
                            contentDescription = "Редагувати",
                            tint = com.draletra.ui.theme.DraletraColors.textSecondary,
                        )
                    }
                    // Opens the add dialog and leaves the pager and its QR codes in place
                    // underneath.
                    IconButton(onClick = { showAdd = true }) {
                        Icon(
                            androidx.compose.material.icons.Icons.Outlined.Add,
                            contentDescription = "Додати",
                            tint = com.draletra.ui.theme.DraletraColors.green,
                        )
                    }
                }
                // Save or load errors appear under the header without replacing the pager.
                error?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }

                // weight(1f) gives the pager the height left between the header and the dots.
                androidx.compose.foundation.pager.HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.weight(1f),
                    pageSpacing = 8.dp,
                ) { page ->
                    val t = templates.getOrNull(page) ?: return@HorizontalPager
                    // Each page gets its own ActiveTemplate, with the slug from storage or an
                    // empty string.
                    ActiveTemplate(
                        template = t,
                        payHost = api.payHost(),
                        slug = store.slug.orEmpty(),
                        onSend = { url ->
                            // Меню «поделиться» — ссылку можно отправить в чат
                            val send = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                                // Plain text share intent, shown through a chooser so the user
                                // picks the app each time.
                                type = "text/plain"
                                // The shared text is a fixed prefix followed by the full link.
                                putExtra(android.content.Intent.EXTRA_TEXT, "Рахунок на оплату: $url")
                            }
                            ctx.startActivity(android.content.Intent.createChooser(send, "Надіслати рахунок"))
                        },
                    )
                }

                // Точки-индикаторы
                if (pageCount > 1) {
                    // Dots are shown only with two or more templates.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 10.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // One dot per template. The current page's dot is larger, 9 dp against 7
                        // dp, and green.
                        repeat(pageCount) { i ->
                            val active = i == pagerState.currentPage
                            Box(
                                modifier = Modifier
                                    .padding(3.dp)
                                    .size(if (active) 9.dp else 7.dp)
                                    .clip(CircleShape)
                                    .background(
                                        if (active) com.draletra.ui.theme.DraletraColors.green
                                        else com.draletra.ui.theme.DraletraColors.divider,
                                    ),
                            )
                        }
                    }
                }
            }
        }
    }

    // Composed after the when block, so it overlays whichever list view is shown. The editor never
    // gets here because it returns first.
    if (showAdd) {
        // Отдельный диалог «+Додати» — активный QR остаётся на экране.
        AlertDialog(
            onDismissRequest = { showAdd = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showAdd = false }) { Text("Закрити") } },
            title = { Text("Нові реквізити") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // The form has its own save button, so confirmButton is empty. The dialog
                    // closes before the save starts, so a failure is reported in the screen's
                    // error.
                    TemplateForm(null, busy, isDialog = true) { t ->
                        showAdd = false
                        scope.launch { saveTemplate(t) }
                    }
                }
            },
        )
    }
}

/**
 * Форма шаблона реквизитов.
 */
@Composable
private fun TemplateForm(
    initial: PayTemplate?,
    busy: Boolean,
    isDialog: Boolean = false,
    onSave: (PayTemplate) -> Unit,
) {
    // Each field is keyed on initial, so passing another template, or null for a new one, resets
    // every field and err.
    var label by remember(initial) { mutableStateOf(initial?.label ?: "") }
    // The IBAN input keeps only letters and digits, uppercased and cut to 29, so a pasted "ua12
    // 34" becomes "UA1234".
    var iban by remember(initial) { mutableStateOf(initial?.iban ?: "") }
    var recipient by remember(initial) { mutableStateOf(initial?.recipientName ?: "") }
    // The code input keeps only digits, at most 10.
    var code by remember(initial) { mutableStateOf(initial?.recipientCode ?: "") }
    var purpose by remember(initial) { mutableStateOf(initial?.purpose ?: "") }
    // Form-local validation message, separate from the screen's shared error.
    var err by remember(initial) { mutableStateOf<String?>(null) }

    // Shared form body, placed either directly in a Column (dialog) or inside a Card.
    val content: @Composable ColumnScope.() -> Unit = {
        OutlinedTextField(
            value = label,
            onValueChange = { label = it },
            label = { Text("Назва") },
            placeholder = { Text("Основний рахунок") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = iban,
            onValueChange = { iban = it.uppercase().filter { c -> c.isLetterOrDigit() }.take(29) },
            label = { Text("IBAN") },
            supportingText = { Text("BY або UA — найкраще сканується") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = recipient,
            onValueChange = { recipient = it },
            label = { Text("Отримувач / ПІБ*") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.filter { c -> c.isDigit() }.take(10) },
            label = { Text("Код отримувача") },
            supportingText = { Text("ОКПО / УНП") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = purpose,
            onValueChange = { purpose = it },
            label = { Text("Призначення платежу") },
            placeholder = { Text("8;byn Оплата за номер {id}; {surname}; {phone}") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        Text(
            "Рекомендується «;byn» або «;rub» перед {$${'$'}amount}; «*» з начала — платне призначення.",
            color = com.draletra.ui.theme.DraletraColors.textSecondary,
            fontSize = 12.sp,
        )
        err?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }

        Button(
            enabled = !busy,
            onClick = {
                when {
                    // Checks run in order and only the first failure is shown. The code is
                    // optional; input is already limited to digits and capped at 10.
                    !NbuQr.isValidIban(iban) -> err = "Невірний IBAN (UA + 27 цифр)"
                    // An empty code passes. Otherwise 8 or 10 digits are accepted, so "1234567" is
                    // rejected.
                    code.isNotEmpty() && code.length !in setOf(8, 10) -> err = "Код: 8 або 10 цифр"
                    else -> onSave(
                        PayTemplate(
                            id = initial?.id ?: java.util.UUID.randomUUID().toString(),
                            label = label.trim(),
                            iban = iban.replace(" ", ""),
                            recipientName = recipient.trim(),
                            recipientCode = code.trim(),
                            purpose = purpose.trim(),
                        ),
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = com.draletra.ui.theme.DraletraRadius.xl,
            colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                containerColor = com.draletra.ui.theme.DraletraColors.green,
            ),
        ) {
            // Shows "…" while saving. Otherwise the label depends on whether this is a new
            // template or an edit.
            Text(if (busy) "…" else if (initial == null) "Зберегти реквізити" else "Зберегти зміни")
        }
        if (!isDialog) {
            Text(
                "Можете додати кілька рахунків і перемикатись — кожен отримає свій QR.",
                color = com.draletra.ui.theme.DraletraColors.textSecondary,
                fontSize = 12.sp,
            )
        }
    }

    // The dialog drops the Card and its padding, leaving the framing to the dialog.
    if (isDialog) Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    else Card(modifier = Modifier.fillMaxWidth(), shape = DraletraRadius.lg, colors = CardDefaults.cardColors(containerColor = DraletraColors.surface)) {
        // The card keeps its own 16 dp inner padding and the same 10 dp spacing as the dialog
        // layout.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    }
}

/** QR для активного шаблона. */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
private fun ActiveTemplate(
    template: PayTemplate,
    payHost: String,
    slug: String,
    onSend: (String) -> Unit,
) {
    // One page of the pager: amount and purpose inputs, two QR codes, the link and the copy, save
    // and send actions.
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Keyed on template.id, so the amount starts empty for each template.
    var amountText by remember(template.id) { mutableStateOf("") }
    // Keyed on template.id so switching templates restores that template's purpose.
    var purpose by remember(template.id) { mutableStateOf(template.purpose) }
    // Not keyed, so the copied state belongs to this page's composition.
    var copied by remember { mutableStateOf(false) }
    // Resets copied two seconds after it turns true. Copying again while it is still true does not
    // restart the timer, because the key has not changed.
    LaunchedEffect(copied) { if (copied) { delay(2000); copied = false } }
    // Parsed again only when the text changes.
    val amountK = remember(amountText) { amountKopecks(amountText) }
    // Holds the last amount that parsed, so the link and both QR codes keep it while the field is
    // mid-edit. For example, after "70.5" gives 7050, typing "70.5," leaves shown at 7050.
    // Emptying the field drops the amount from the link.
    var lastValidAmount by remember { mutableStateOf<Long?>(null) }
    // Only a successful parse updates the fallback, so a bad entry never clears it.
    LaunchedEffect(amountK) { if (amountK != null) lastValidAmount = amountK }
    // A blank field gives no amount and a valid one gives its value. An invalid non-blank entry
    // falls back to lastValidAmount, which is null if nothing has parsed yet. For example, typing
    // "0" first leaves the link without an amount.
    val shown = if (amountText.isBlank()) null else amountK ?: lastValidAmount
    // Анимированные точки над QR
    var animStep by remember(template.id) { mutableStateOf(0) }
    // Advances 0, 1, 2, 0 every 500 ms until the page leaves composition or the id changes.
    LaunchedEffect(template.id) {
        while (true) { kotlinx.coroutines.delay(500); animStep = (animStep + 1) % 3 }
    }
    // Recomputed only when the step changes.
    val dots = remember(animStep) { listOf(".  ", ". .", "...")[animStep] }
    // Rebuilt only when the id, slug, shown amount or purpose changes, so each keystroke that does
    // not change the parsed amount reuses the same link. Null when the IBAN is not a UA one.
    val opener = remember(template.id, slug, shown, purpose) {
        // Uses a copy of the template with the edited purpose. The link reflects the field, while
        // the stored template is unchanged.
        DraletraApi.payOpenerUrl(payHost, slug, template.copy(purpose = purpose), shown)
    }
    // Два QR: «PayBox/карта» (страница оплаты) и «банковское приложение» (deep-link с реквизитами).
    var qrSize by remember { mutableStateOf(IntSize.Zero) }
    // The first QR encodes the payment page link. A null opener gives no bitmap.
    val qrPayBox = rememberQrBitmap(opener, 300, "#1A1A21".toAndroidColor())
    // The second QR encodes the bank link for the same template, amount and purpose. The link
    // string is rebuilt every frame, but the bitmap is regenerated only when that string changes.
    val qrBank = rememberQrBitmap(DraletraApi.bankDeepLink(template.copy(purpose = purpose), shown), 300, "#1A1A21".toAndroidColor())
    // A fixed 22 dp height keeps the layout still as the dots text changes width.
    val labelModifier = Modifier
        .padding(horizontal = 16.dp)
        .fillMaxWidth()
        .height(22.dp)
        .wrapContentHeight(Alignment.CenterVertically)

    // Each page scrolls on its own, so the inputs stay reachable on short screens.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            dots,
            modifier = labelModifier,
            color = com.draletra.ui.theme.DraletraColors.textSecondary,
            textAlign = TextAlign.Center,
        )
        // Falls back from the label to the recipient name, then to a fixed word.
        val title = template.label.ifBlank { template.recipientName.ifBlank { "Реквізити" } }
        Text(title, fontSize = 18.sp, color = DraletraColors.textPrimary, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A white square of half the row width. It stays blank when there is no bitmap.
            Box(
                Modifier
                    .weight(1f)
                    .aspectRatio(1f)
                    .background(androidx.compose.ui.graphics.Color.White, com.draletra.ui.theme.DraletraRadius.lg)
                    .padding(8.dp)
                    .onSizeChanged { qrSize = it },
                contentAlignment = Alignment.Center,
            ) {
                // With no bitmap only the white square shows, which happens with invalid details.
                if (qrPayBox != null) Image(qrPayBox.asImageBitmap(), null, Modifier.fillMaxSize())
            }
            Box(
                Modifier
                    .weight(1f)
                    .aspectRatio(1f)
                    .background(androidx.compose.ui.graphics.Color.White, com.draletra.ui.theme.DraletraRadius.lg)
                    .padding(8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Same rule for the bank QR.
                if (qrBank != null) Image(qrBank.asImageBitmap(), null, Modifier.fillMaxSize())
            }
        }
        Spacer(Modifier.height(4.dp))
        // Подписи под QR: слева PayBox/карта, справа банк
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            Text(
                "PayBox/карта (прийом переказів на рахунок не поверне оплату)",
                Modifier.weight(1f).padding(horizontal = 4.dp),
                color = com.draletra.ui.theme.DraletraColors.textSecondary,
                fontSize = 11.sp,
            )
            Text(
                "Передплату перекажіть напряму БЕЗ комісії",
                Modifier.weight(1f).padding(horizontal = 4.dp),
                color = com.draletra.ui.theme.DraletraColors.textSecondary,
                fontSize = 11.sp,
            )
        }
        Spacer(Modifier.height(6.dp))
        // Ссылка под QR — та же, что в первом QR.
        Text(
            opener?.replace("https://", "") ?: "Введіть коректні реквізити",
            Modifier.padding(horizontal = 16.dp),
            color = com.draletra.ui.theme.DraletraColors.textSecondary,
            fontSize = 11.sp,
            maxLines = 1,
        )
        Spacer(Modifier.height(6.dp))
        // Input is limited to digits, '.' and ','. The field is marked as an error when it is
        // non-empty but does not parse, for example "," or "0".
        OutlinedTextField(
            value = amountText,
            onValueChange = { amountText = it.filter { c -> c.isDigit() || c == '.' || c == ',' } },
            placeholder = { Text("Сума, напр 70.5") },
            isError = amountText.isNotEmpty() && amountK == null,
            singleLine = true,
            keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        // The purpose is capped at 140 characters. Edits stay local to this page and change both
        // links.
        OutlinedTextField(
            value = purpose,
            onValueChange = { purpose = it.take(140) },
            label = { Text("Призначення платежу") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        Spacer(Modifier.height(10.dp))
        // Enabled only when a link exists. It copies the full URL, then turns green with a new
        // label for two seconds.
        Button(
            onClick = {
                if (opener != null) {
                    // Puts the full link, scheme included, on the clipboard.
                    clipboard.setText(AnnotatedString(opener))
                    copied = true
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = opener != null,
            shape = DraletraRadius.xl,
            colors = ButtonDefaults.buttonColors(if (copied) DraletraColors.green else DraletraColors.textPrimary),
        ) {
            Icon(Icons.Default.ContentCopy, null, Modifier.size(18.dp), tint = androidx.compose.ui.graphics.Color.White)
            Spacer(Modifier.width(6.dp))
            Text(if (copied) "Скопійовано!" else "Копіювати", color = androidx.compose.ui.graphics.Color.White, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(10.dp))
        // Pill-shaped row with two equal actions split by a thin divider.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .background(com.draletra.ui.theme.DraletraColors.greenSoft, androidx.compose.foundation.shape.RoundedCornerShape(50)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Saves the first QR, the payment page one. A missing bitmap makes saveQr show the
            // failure toast.
            Box(
                Modifier.weight(1f).fillMaxHeight().clickable { saveQr(ctx, qrPayBox) },
                contentAlignment = Alignment.Center,
            ) { Text("Зберегти QR", color = com.draletra.ui.theme.DraletraColors.green, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
            Box(
                Modifier.width(1.dp).fillMaxHeight().background(com.draletra.ui.theme.DraletraColors.green.copy(alpha = 0.25f)),
            )
            // Does nothing when there is no link. Otherwise the full link goes to onSend.
            Box(
                Modifier.weight(1f).fillMaxHeight().clickable { opener?.let(onSend) },
                contentAlignment = Alignment.Center,
            ) { Text("Надіслати рахунок", color = com.draletra.ui.theme.DraletraColors.green, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
}

/**
 * Static empty-state intro. onClick is wired only to the link text at the bottom.
 */
@Composable
private fun PaymentIntro(onClick: () -> Unit) {
    val green = com.draletra.ui.theme.DraletraColors.green
    Column(
        modifier = Modifier.fillMaxWidth().widthIn(max = 320.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("💳 Приймайте оплату\nпереказом на IBAN",
            fontSize = 22.sp, fontWeight = FontWeight.Bold, color = DraletraColors.textPrimary,
            textAlign = TextAlign.Center, lineHeight = 28.sp, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(14.dp))
        Surface(shape = DraletraRadius.pill, color = DraletraColors.greenBg) {
            Text("БЕЗКІШТОВНО  ·  без своєї FOP",
                color = DraletraColors.green, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
        }
        Spacer(Modifier.height(20.dp))
        // The outer box clips both layers to the rounded shape.
        Box(
            modifier = Modifier.size(190.dp).clip(com.draletra.ui.theme.DraletraRadius.xl),
            contentAlignment = Alignment.Center,
        ) {
            // A lightly tinted green layer behind the picture, the same size as the box.
            Box(Modifier.matchParentSize().background(green.copy(alpha = 0.14f)))
            Image(
                painter = androidx.compose.ui.res.painterResource(
                    com.draletra.R.drawable.ic_q10_i04_payment_axes_obj01_qr,
                ),
                contentDescription = "Квадрат QR-коду",
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(190.dp),
            )
        }
        Spacer(Modifier.height(14.dp))
        val bullets = listOf(
            "Перекази картка → картка, на рахунок ФОП чи іншої юр. особи.",
            "Клієнт платить за QR-кодом або посиланням — без готівки й терміналів.",
            "Гроші йдуть напряму вам — банк відкривається з уже заповненими реквізитами та сумою.",
            "Реквізити вводите один раз; можна додати кілька карток і швидко перемикатися.",
            "Зараз безкоштовно — згодом за платною підпискою."
        )
        // Each bullet starts with a bold green check mark and is centered.
        bullets.forEach { b ->
            val txt = buildAnnotatedString {
                withStyle(SpanStyle(color = DraletraColors.green, fontWeight = FontWeight.Bold)) { append("✓  ") }
                append(b)
            }
            Text(txt, fontSize = 16.sp, lineHeight = 23.sp, color = DraletraColors.textPrimary,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp))
        }
        Spacer(Modifier.height(14.dp))
        Text(
            "А також коли клієнт:",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            color = com.draletra.ui.theme.DraletraColors.textPrimary,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        PaymentBullet("📱", "Сканує QR телефоном")
        PaymentBullet("📱", "Відкриває посилання з SMS")
        PaymentBullet("💻", "Або хоче оплатити онлайн")
        // These two bullets end with a bold suffix.
        PaymentBullet("🌐", "Draletra створює посилання на оплату", strongSuffix = "вашим рахунком отримувача.")
        PaymentBullet("📩", "Надсилає їх самостійно — кліентам", strongSuffix = "і самому собі, — через SMS або месенджер")
        Spacer(Modifier.height(16.dp))
        Text("Як це працює? Докладніше →",
            color = DraletraColors.green, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().clickable { onClick() })
    }
}

@Composable
private fun PaymentBullet(
    icon: String,
    text: String,
    strongSuffix: String? = null,
) {
    // One icon and its text, top-aligned so wrapped text starts level with the icon.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(icon, fontSize = 16.sp, modifier = Modifier.padding(end = 8.dp, top = 1.dp))
        val source = buildAnnotatedString {
            append(text)
            if (strongSuffix != null) {
                // A space is added only before a suffix that starts with a letter, so a suffix
                // such as ", and" attaches directly. An empty suffix adds no text.
                if (strongSuffix.isNotEmpty() && strongSuffix.first().isLetter()) {
                    append(" ")
                }
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                    append(strongSuffix)
                }
            }
        }
        // weight(1f) lets the text wrap in the width left after the icon.
        Text(
            source,
            fontSize = 13.5.sp,
            color = com.draletra.ui.theme.DraletraColors.textSecondary,
            modifier = Modifier.weight(1f),
        )
    }
}
