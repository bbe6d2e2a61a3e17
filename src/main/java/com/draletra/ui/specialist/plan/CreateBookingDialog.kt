/*
 * Builds the form for booking a single time slot and hands its state, as values plus setter
 * lambdas, to CreateBookingDialogContent inside a full-width card dialog. Background effects fill
 * the suggestions from two sources: DraletraApi supplies clients, custom form fields, service
 * presets and purpose hints, and PhoneInfoProvider supplies device contacts. Name and phone edits
 * start debounced searches, but only while that field is active and no client has been picked.
 * Backend and contact matches are merged by phone, capped at six, and drawn by SuggestionsCard,
 * whose row taps fill the name and phone.
 */
package com.draletra.ui.specialist.plan

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import com.draletra.data.contacts.PhoneInfoProvider
import com.draletra.data.model.TimeSlot
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius
import kotlinx.coroutines.delay

/**
 * Submission goes through onSubmit with the entered values, the chosen duration and the custom
 * field values, and its onResult callback receives an error string or null.
 */
@Composable
fun CreateBookingDialog(
    slot: TimeSlot,
    defaultDurationMinutes: Int,
    slotMinutes: Int,
    startExpanded: Boolean = false,
    onDismiss: () -> Unit,
    onSubmit: (
        name: String,
        phone: String,
        purpose: String?,
        durationMinutes: Int,
        extras: Map<String, String>,
        onResult: (error: String?) -> Unit
    ) -> Unit,
) {
    val context = LocalContext.current
    val auth = remember { AuthStorage.get(context) }
    var name by remember { mutableStateOf("") }
    // The phone field starts with the +380 prefix, which the phone search strips before counting
    // digits.
    var phone by remember { mutableStateOf("+380") }
    var purpose by remember { mutableStateOf("") }
    // For example, slotMinutes 15 gives 15, 30, 45 … 120, and the list is rebuilt whenever
    // slotMinutes changes.
    val durationOptions = remember(slotMinutes) { (1..8).map { it * slotMinutes } }
    // Keyed on slotMinutes, so a new slot length resets the chosen duration to
    // defaultDurationMinutes.
    var duration by remember(slotMinutes) { mutableIntStateOf(defaultDurationMinutes) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    var expanded by remember { mutableStateOf(startExpanded) }

    var customFields by remember { mutableStateOf<List<FormFieldDef>>(emptyList()) }
    val customValues = remember { mutableStateMapOf<String, String>() }

    var clientSuggestions by remember { mutableStateOf<List<ClientSuggestion>>(emptyList()) }
    var contactSuggestions by remember { mutableStateOf<List<ClientSuggestion>>(emptyList()) }
    // The effects treat 0 as the name field and 1 as the phone field, and any other value stops
    // both searches.
    var activeField by remember { mutableStateOf(0) }
    // Once set, the name and phone effects return early, so filling the fields from a suggestion
    // does not start a new search.
    var clientPicked by remember { mutableStateOf(false) }
    var purposePicked by remember { mutableStateOf(false) }
    // Backend entries win on equal phones: clients A(111), B(222) and contacts B'(222), C(333)
    // merge to A, B, C before the cap of six.
    val mergedClientSuggestions = remember(clientSuggestions, contactSuggestions) {
        val phones = clientSuggestions.map { it.phone }.toHashSet()
        (clientSuggestions + contactSuggestions.filter { it.phone !in phones }).take(6)
    }

    // Підказки клієнтів з бекенду за запитом q.
    suspend fun fetchClients(q: String?) {
        try {
            // Any exception, whether from the settings, the network or parsing, is swallowed, and
            // clientSuggestions keeps its previous value.
            val api = DraletraApi(auth.baseUrl!!, auth.slug!!, auth.token)
            val json = api.searchClientsAny(q)
            // A response without a clients array returns early and leaves the current suggestions
            // as they are.
            val arr = json.optJSONArray("clients") ?: return
            clientSuggestions = (0 until arr.length()).map { i ->
                val c = arr.getJSONObject(i)
                ClientSuggestion(
                    name = c.optString("name", ""),
                    phone = c.optString("phone", ""),
                )
            }
        } catch (_: Throwable) {}
    }

    // Підказки з адресної книги пристрою.
    suspend fun fetchContacts(q: String?) {
        // A blank query clears contact matches without touching the address book.
        if (q.isNullOrBlank()) {
            contactSuggestions = emptyList()
            return
        }
        // The third argument marks each entry as coming from contacts, so SuggestionsCard shows a
        // person icon on it; errors from this call are not caught here.
        contactSuggestions = PhoneInfoProvider.searchContacts(context, q).map {
            ClientSuggestion(it.name, it.phone, true)
        }
    }

    fun pickClient(sug: ClientSuggestion) {
        clientPicked = true
        name = sug.name
        // The UA-normalised number is used when normalisation succeeds, otherwise the raw phone,
        // and a blank raw phone falls back to the +380 prefix.
        phone = PhoneInfoProvider.normalizeUaPhone(sug.phone) ?: (sug.phone.ifBlank { "+380" })
        // Emptying both lists hides the suggestion card until a search fills them again.
        clientSuggestions = emptyList()
        contactSuggestions = emptyList()
    }

    // Запрос разрешения READ_CONTACTS, если ещё не дали
    val contactsPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* результат не используется */ }

    // Runs once when the dialog enters composition, loading the unfiltered client list and the
    // custom fields, then asking for contacts access if it is missing.
    LaunchedEffect(Unit) {
        fetchClients(null)
        // Підтягуємо кастомні поля форми.
        try {
            val api = DraletraApi(auth.baseUrl!!, auth.slug!!, auth.token)
            customFields = fetchCustomFormFields(api)
        } catch (_: Throwable) {}
        // Запитуємо дозвіл на контакти, якщо його ще немає.
        try {
            if (!PhoneInfoProvider.hasContactsPermission(context)) {
                contactsPermLauncher.launch(android.Manifest.permission.READ_CONTACTS)
            }
        } catch (_: Throwable) {}
    }

    // Подсказки клиентов и контактов из адресной книги по имени, с дебаунсом 200 мс.
    LaunchedEffect(name) {
        // Every change of name restarts this effect and cancels the previous run, so the delay
        // below acts as a debounce and only a pause of 200 ms reaches the search.
        if (clientPicked || activeField != 0) return@LaunchedEffect
        delay(200)
        val q = name.trim()
        // An empty name brings back the unfiltered backend list and drops any contact matches.
        if (q.isEmpty()) {
            fetchClients(null)
            contactSuggestions = emptyList(); return@LaunchedEffect
        }
        // A single character clears both lists instead of searching.
        if (q.length < 2) { clientSuggestions = emptyList(); contactSuggestions = emptyList(); return@LaunchedEffect }
        fetchClients(q)
        fetchContacts(q)
    }
    // Поиск по телефону: цифры без префикса 380, нужно не меньше 3.
    LaunchedEffect(phone) {
        if (clientPicked || activeField != 1) return@LaunchedEffect
        delay(200)
        // For example, +380 67 123 gives 38067123, then 67123 (five digits, so it searches), while
        // +380 6 leaves only 6 and clears the lists.
        val digits = phone.filter { it.isDigit() }.removePrefix("380")
        if (digits.length < 3) { clientSuggestions = emptyList(); contactSuggestions = emptyList(); return@LaunchedEffect }
        fetchClients(digits)
        fetchContacts(digits)
    }

    var purposeSuggestions by remember { mutableStateOf<List<String>>(emptyList()) }
    var servicePresets by remember { mutableStateOf<List<Pair<String, Int>>>(emptyList()) }

    // Підказки останніх послуг не потребують назва/телефон — вантажаться незалежно.
    LaunchedEffect(Unit) {
        try {
            val api = DraletraApi(auth.baseUrl!!, auth.slug!!, auth.token)
            // Presets with a blank name are dropped, and a missing minutes value becomes 0.
            val s = api.adminSettings()
            val presets = s.optJSONArray("service_presets")
            if (presets != null) {
                servicePresets = (0 until presets.length()).mapNotNull { i ->
                    val preset = presets.getJSONObject(i)
                    val n = preset.optString("name", "")
                    if (n.isNotBlank()) n to preset.optInt("minutes", 0) else null
                }
            }
        } catch (_: Throwable) {}
    }

    // Подсказки услуг с дебаунсом 150 мс; единственное совпадение с текстом поля не показываем.
    LaunchedEffect(purpose) {
        // After a purpose suggestion is picked, further edits do not reload hints until the
        // content resets this flag.
        if (purposePicked) return@LaunchedEffect
        delay(150)
        try {
            val api = DraletraApi(auth.baseUrl!!, auth.slug!!, auth.token)
            val q = purpose.trim()
            // An empty query is sent as null, which asks for the top purposes without a filter.
            val list = api.topPurposes(q.ifEmpty { null })
            // For example, typing Haircut when the API returns only haircut shows no hints,
            // because the field already holds that value.
            purposeSuggestions =
                if (list.size == 1 && list.first().equals(q, ignoreCase = true)) emptyList() else list
        } catch (_: Throwable) {}
    }

    // Высота диалога ограничена 90% экрана, imePadding держит форму над клавиатурой.
    val cfg = LocalConfiguration.current
    // For example, an 800 dp screen allows at most 720 dp of dialog.
    val dialogMaxHeight = (cfg.screenHeightDp * 0.90f).dp
    // With the platform default width turned off, the card fills the screen width minus its 12 dp
    // side padding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 16.dp)
                .heightIn(max = dialogMaxHeight)
                .imePadding(),
            shape = DraletraRadius.lg,
            colors = CardDefaults.cardColors(containerColor = DraletraColors.surface),
        ) {
            CreateBookingDialogContent(
                slot = slot,
                onDismiss = onDismiss,
                mergedClientSuggestions = mergedClientSuggestions,
                customValues = customValues,
                durationOptions = durationOptions,
                duration = duration,
                onDurationChange = { duration = it },
                expanded = expanded,
                onExpandedChange = { expanded = it },
                name = name,
                onNameChange = { name = it },
                activeField = activeField,
                onActiveFieldChange = { activeField = it },
                onClientPickedChange = { clientPicked = it },
                phone = phone,
                onPhoneChange = { phone = it },
                onPickClient = { pickClient(it) },
                purpose = purpose,
                onPurposeChange = { purpose = it },
                onPurposePickedChange = { purposePicked = it },
                servicePresets = servicePresets,
                purposeSuggestions = purposeSuggestions,
                onPurposeSuggestionsChange = { purposeSuggestions = it },
                slotMinutes = slotMinutes,
                customFields = customFields,
                error = error,
                onErrorChange = { error = it },
                onSubmit = onSubmit,
                loading = loading,
                onLoadingChange = { loading = it },
            )
        }
    }
}

/**
 * Draws one tappable row per suggestion in the given order and passes the tapped entry to onPick.
 */
@Composable
internal fun SuggestionsCard(
    suggestions: List<ClientSuggestion>,
    onPick: (ClientSuggestion) -> Unit,
) {
    // Leaves a small gap between the card and the field above it.
    Spacer(Modifier.height(4.dp))
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF1F8E9)),
    ) {
        Column {
            suggestions.forEach { sug ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onPick(sug) }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = sug.name.ifBlank { "—" },
                            color = DraletraColors.textPrimary,
                            fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            text = sug.phone, color = DraletraColors.muted, fontSize = 12.sp,
                        )
                    }
                    // Only entries from the device address book get the person marker, so they can
                    // be told apart from backend clients.
                    if (sug.fromContacts) {
                        // маленькая иконка-маркер «З контактів»
                        Icon(
                            imageVector = Icons.Default.Person,
                            contentDescription = "З контактів",
                            modifier = Modifier.size(18.dp),
                            tint = DraletraColors.muted,
                        )
                    }
                }
            }
        }
    }
}
