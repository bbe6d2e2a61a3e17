/*
 * Implements the in-app feedback screen in Compose: it loads the user's feedback threads from
 * FeedbackApi, shows them as rows or as a conversation of message bubbles, and lets the user start
 * a thread or reply with text and screenshots. FeedbackScreen keeps all state in remembered
 * MutableState objects and hands them to helpers that change them: reload replaces the thread
 * list, doSend submits and then reloads, and resetDraft clears the draft. Screenshots are uploaded
 * as soon as they are picked. pendingKeys carries their server keys for the next submit, and
 * pendingUris keeps the local images for preview.
 */
package com.draletra.ui.feedback

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Ordered id-to-label pairs. The id is what doSend submits as the category, and the order sets the
 * chip order in Composer. newCat starts at "bug".
 */
private val CATEGORIES = listOf(
    "bug" to "\ud83d\udc1e Помилка",
    "idea" to "\ud83d\udca1 Ідея",
    "opinion" to "\ud83d\udcac Думка"
)

/**
 * Maps server status ids to display text. ThreadRow shows the raw status string for any id not
 * listed here.
 */
internal val STATUS_LABELS = mapOf(
    "new" to "Нове",
    "in_progress" to "В роботі",
    "resolved" to "Вирішено"
)

/**
 * Falls back to the id itself, so an unknown id such as "other" is shown as "other".
 */
internal fun catLabel(id: String): String = CATEGORIES.firstOrNull { it.first == id }?.second ?: id

// Feedback screen: thread list → open a thread, read the conversation
// (user/dev bubbles + image attachments), reply with text + screenshots.
@Composable
fun FeedbackScreen(api: FeedbackApi, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Thread objects as returned by api.list(). The whole list is replaced on each successful
    // reload.
    val threads = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val err = remember { mutableStateOf<String?>(null) }
    // Id of the thread being viewed, or null for the list view.
    val openId = remember { mutableStateOf<String?>(null) }
    val composing = remember { mutableStateOf(false) } // new-thread composer
    val newCat = remember { mutableStateOf("bug") }
    val draft = remember { mutableStateOf("") }
    // Server keys of uploaded screenshots, sent with the next message. pendingUris holds the
    // matching local images for preview, and resetDraft empties both together.
    val pendingKeys = remember { mutableStateOf<List<String>>(emptyList()) }
    val pendingUris = remember { mutableStateOf<List<Uri>>(emptyList()) }
    // Set to true by doSend while a submit runs and also handed to pickAndUpload. While it is set,
    // Composer disables its buttons and doSend ignores new calls.
    val sending = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { reload(api, threads, err, loading) }

    // Picker: the picked image is uploaded right away, its key goes with the next message.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch { pickAndUpload(api, uri, sending, ctx, pendingKeys, pendingUris) }
    }

    // A thread is shown only when openId matches a thread in the current list. If a reload no
    // longer returns that id, the screen falls back to the list even though openId stays set.
    val showingThread = openId.value != null && threads.value.any { it.optString("id") == openId.value }

    Surface(Modifier.fillMaxSize(), color = DraletraColors.background) {
        // FeedbackScreenContent returns a function, and the trailing () calls it at once with all
        // the state above.
        FeedbackScreenContent(
            showingThread, api, onClose, openId, loading, threads, picker, scope,
            draft, pendingUris, sending, pendingKeys, newCat, composing, err,
        )()
    }
}

/**
 * Fetches every thread and copies the JSONArray into a list by index. Any exception is caught and
 * its message is stored in err instead of being thrown on.
 */
internal suspend fun reload(
    api: FeedbackApi, threads: MutableState<List<JSONObject>>, err: MutableState<String?>, loading: MutableState<Boolean>,
) {
    try {
        val arr = api.list()
        threads.value = (0 until arr.length()).map { arr.getJSONObject(it) }
        err.value = null
    } catch (e: Exception) { err.value = e.message }
    // Cleared after success or failure and never set back to true. Later reloads, such as the
    // one after sending, show no spinner. On failure the previous thread list is kept.
    loading.value = false
}

internal fun resetDraft(draft: MutableState<String>, pendingKeys: MutableState<List<String>>, pendingUris: MutableState<List<Uri>>) {
    draft.value = ""
    pendingKeys.value = emptyList()
    pendingUris.value = emptyList()
}

// Sends the draft with the uploaded keys; a null threadId starts a new thread in newCat.
internal fun doSend(
    scope: CoroutineScope, draft: MutableState<String>, pendingKeys: MutableState<List<String>>,
    sending: MutableState<Boolean>, api: FeedbackApi, newCat: MutableState<String>,
    pendingUris: MutableState<List<Uri>>, composing: MutableState<Boolean>,
    threads: MutableState<List<JSONObject>>, err: MutableState<String?>, loading: MutableState<Boolean>,
    threadId: String?,
) {
    // && binds tighter than ||, so this returns when the draft has neither text nor keys (for
    // example "  " with no screenshots) or when a send is already running. A screenshot alone is
    // enough to send.
    if (draft.value.isBlank() && pendingKeys.value.isEmpty() || sending.value) return
    scope.launch {
        sending.value = true
        try {
            // A category is sent only for a new thread; replies pass null plus the threadId. The
            // trimmed text may be empty when only screenshots are attached.
            api.submit(if (threadId == null) newCat.value else null, draft.value.trim(), threadId, pendingKeys.value)
            // The draft is cleared only after submit succeeds, so a failed send keeps the text and
            // keys for a retry.
            resetDraft(draft, pendingKeys, pendingUris)
            composing.value = false
            reload(api, threads, err, loading)
        } catch (e: Exception) { err.value = e.message }
        // Reset after both success and failure, which re-enables the composer buttons.
        sending.value = false
    }
}

@Composable
internal fun ThreadRow(t: JSONObject, onClick: () -> Unit) {
    // The row previews the last message. A thread with no messages uses an empty object, so its
    // preview text is blank.
    val msgs = t.optJSONArray("messages")
    val last = if (msgs != null && msgs.length() > 0) msgs.getJSONObject(msgs.length() - 1) else JSONObject()
    // optBoolean gives false when the key is absent. When true, the row gets a green border, a
    // tinted background and a red dot.
    val unread = t.optBoolean("user_unread")
    Column(
        Modifier.fillMaxWidth().border(1.dp, if (unread) DraletraColors.green else DraletraColors.border, DraletraRadius.lg)
            .background(if (unread) Color(0xFFF0F6FF) else DraletraColors.surface, DraletraRadius.lg)
            .clickable(onClick = onClick).padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(catLabel(t.optString("category")), color = DraletraColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(8.dp))
            Text(STATUS_LABELS[t.optString("status")] ?: t.optString("status"), color = DraletraColors.muted, fontSize = 12.sp)
            if (unread) { Spacer(Modifier.width(8.dp)); Box(Modifier.size(8.dp).background(DraletraColors.red, CircleShape)) }
        }
        Spacer(Modifier.height(3.dp))
        // Blank text, from a screenshot-only or missing last message, is replaced by the
        // screenshot placeholder.
        Text(last.optString("text").ifBlank { "(скріншот)" }, color = DraletraColors.muted, fontSize = 13.sp, maxLines = 1)
    }
}

@Composable
internal fun MsgBubble(m: JSONObject, baseUrl: String) {
    // Only "dev" counts as the developer. Any other or missing sender is shown as the user's own
    // message, aligned to the end.
    val isDev = m.optString("from") == "dev"
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalAlignment = if (isDev) Alignment.Start else Alignment.End) {
        Column(
            Modifier.widthIn(max = 320.dp)
                .background(if (isDev) DraletraColors.graySoft else DraletraColors.greenBg, DraletraRadius.lg)
                .padding(10.dp)
        ) {
            Text(if (isDev) "Розробник" else "Ви", fontSize = 11.sp, color = DraletraColors.muted)
            val t = m.optString("text")
            if (t.isNotBlank()) Text(t, color = DraletraColors.textPrimary, fontSize = 14.sp)
            val atts = m.optJSONArray("attachments")
            if (atts != null && atts.length() > 0) {
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.Top) {
                    for (i in 0 until atts.length()) {
                        // Trailing slashes are stripped from baseUrl and the attachment url is
                        // appended unchanged, so base "a/" with url "/f.png" gives "a/f.png".
                        val url = baseUrl.trimEnd('/') + atts.getJSONObject(i).optString("url")
                        AsyncImage(model = url, contentDescription = null,
                            modifier = Modifier.size(96.dp).padding(end = 6.dp))
                    }
                }
            }
        }
    }
}

@Composable
internal fun Composer(
    cat: String?, onCat: (String) -> Unit,
    text: String, onText: (String) -> Unit,
    pendingUris: List<Uri>, busy: Boolean,
    onPick: () -> Unit, onSend: () -> Unit, sendLabel: String
) {
    Column(Modifier.fillMaxWidth().background(Color(0xFFF7F7F7), DraletraRadius.lg).padding(12.dp)) {
        // A null cat means reply mode: the category chips are hidden and the placeholder asks for
        // a reply.
        if (cat != null) {
            Row(verticalAlignment = Alignment.Top) {
                for (c in CATEGORIES) {
                    // The chip whose id equals cat is highlighted. Tapping a chip only reports its
                    // id through onCat.
                    val on = c.first == cat
                    Box(Modifier.padding(end = 6.dp)
                        .border(1.dp, if (on) DraletraColors.green else DraletraColors.border, DraletraRadius.pill)
                        .background(if (on) DraletraColors.greenBg else Color.White, DraletraRadius.pill)
                        .clickable { onCat(c.first) }
                        .padding(horizontal = 10.dp, vertical = 6.dp)) {
                        Text(c.second, fontSize = 13.sp, color = if (on) DraletraColors.green else DraletraColors.muted)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        OutlinedTextField(value = text, onValueChange = onText, modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
            placeholder = { Text(if (cat != null) "Опишіть проблему / ідею…" else "Ваша відповідь…") })
        // Previews the picked images from their local uris, not from the uploaded keys.
        if (pendingUris.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.Top) {
                for (u in pendingUris) AsyncImage(model = u, contentDescription = null,
                    modifier = Modifier.size(64.dp).padding(end = 6.dp))
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // While busy, both picking and sending are disabled and a small spinner appears beside
            // the buttons.
            OutlinedButton(onClick = onPick, enabled = !busy) { Text("＋ Скріншот") }
            Spacer(Modifier.width(8.dp))
            Button(onClick = onSend, enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = DraletraColors.green)) { Text(sendLabel) }
            if (busy) { Spacer(Modifier.width(8.dp)); CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) }
        }
    }
}
