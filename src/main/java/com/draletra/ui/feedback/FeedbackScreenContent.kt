/*
 * Renders a feedback screen as a Compose UI that shows either a list of feedback threads with a
 * composer for new ones, or one opened thread with its messages and a reply box. The caller owns
 * every piece of state as a MutableState and passes it in, so writes made here, such as setting
 * openId or composing, recompose the screen. The thread JSON objects come from threads, and
 * posting, marking as seen and reloading go through helper functions that receive the shared api
 * and state. showingThread selects the view, and openId selects the thread it shows.
 */
package com.draletra.ui.feedback

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.MutableState
import com.draletra.ui.theme.DraletraColors
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The state fields are read through .value inside invoke, so Compose recomposes this content
 * whenever the caller or a callback changes one of them.
 */
internal class FeedbackScreenContent(
    private val showingThread: Boolean,
    private val api: FeedbackApi,
    private val onClose: () -> Unit,
    private val openId: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val threads: MutableState<List<JSONObject>>,
    private val picker: ManagedActivityResultLauncher<String, Uri?>,
    private val scope: CoroutineScope,
    private val draft: MutableState<String>,
    private val pendingUris: MutableState<List<Uri>>,
    private val busy: MutableState<Boolean>,
    private val pendingKeys: MutableState<List<String>>,
    private val newCat: MutableState<String>,
    private val composing: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    @Composable
    internal operator fun invoke() {
        Column(modifier = Modifier.fillMaxSize()) {
            // Header
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // In thread view, back clears openId instead of leaving the screen. From the list
                // view, it calls onClose.
                IconButton(onClick = { if (showingThread) openId.value = null else onClose() }, content = { Icon(Icons.Filled.ArrowBack, contentDescription = "Back") })
                Text(if (showingThread) "Звернення" else "Зворотний зв'язок", color = DraletraColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            HorizontalDivider(color = DraletraColors.border)
            when {
                // Loading is checked before showingThread, so the spinner replaces both views
                // while it is true.
                loading.value -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                showingThread -> {
                    // first throws if no thread's "id" equals openId, so openId must name a thread
                    // that is present in threads while showingThread is true.
                    val thread = threads.value.first { it.optString("id") == openId.value }
                    // Keyed on openId, so this runs once each time a thread is opened, not on
                    // every recomposition. An unread thread is marked seen and the list reloaded.
                    LaunchedEffect(openId.value) {
                        markSeenIfUnread(thread, api)
                        reload(api, threads, error, loading)
                    }
                    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                        val cat = catLabel(thread.optString("category"))
                        // Keys missing from STATUS_LABELS show an empty label, giving a header
                        // such as "cat · ".
                        val statusLabel = STATUS_LABELS[thread.optString("status")] ?: ""
                        Text("$cat · $statusLabel", color = DraletraColors.textPrimary, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(10.dp))
                        val msgs = thread.optJSONArray("messages")
                        // optJSONArray gives null when "messages" is missing or is not an array,
                        // and then no bubbles are drawn.
                        if (msgs != null) for (i in 0 until msgs.length()) MsgBubble(msgs.getJSONObject(i), api.baseUrl)
                        // optString returns "" for a missing status, so the reply box shows unless
                        // the status is exactly "resolved".
                        if (thread.optString("status") != "resolved") {
                            Spacer(Modifier.height(12.dp))
                            // Replies pass a null category with a no-op setter and hand the
                            // thread's id to doSend. They share draft, pendingUris and busy with
                            // the new-thread composer.
                            Composer(null, {}, draft.value, { draft.value = it }, pendingUris.value, busy.value, { picker.launch("image/*") }, { doSend(scope, draft, pendingKeys, busy, api, newCat, pendingUris, composing, threads, error, loading, thread.optString("id")) }, "Відповісти")
                        }
                    }
                }
                else -> Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                    // Errors appear only in the list view, above the composer.
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp); Spacer(Modifier.height(8.dp)) }
                    if (!composing.value) {
                        Button(onClick = { composing.value = true }, modifier = Modifier.fillMaxWidth(), content = { Text("Написати нове звернення") }, colors = ButtonDefaults.buttonColors(containerColor = DraletraColors.green))
                    } else {
                        // A new thread sends newCat's current value and a null thread id to
                        // doSend.
                        Composer(newCat.value, { newCat.value = it }, draft.value, { draft.value = it }, pendingUris.value, busy.value, { picker.launch("image/*") }, { doSend(scope, draft, pendingKeys, busy, api, newCat, pendingUris, composing, threads, error, loading, null) }, "Надіслати")
                        // Cancelling hides the composer and passes draft, pendingKeys and
                        // pendingUris to resetDraft.
                        TextButton(onClick = { composing.value = false; resetDraft(draft, pendingKeys, pendingUris) }, content = { Text("Скасувати") })
                    }
                    Spacer(Modifier.height(14.dp))
                    // Tapping a row sets openId to that thread's "id", which is the value the
                    // thread view later matches on.
                    if (threads.value.isEmpty()) Text("Звернень ще немає.", color = DraletraColors.muted, fontSize = 14.sp)
                    else threads.value.forEach { ThreadRow(it) { openId.value = it.optString("id") }; Spacer(Modifier.height(8.dp)) }
                }
            }
        }
    }
}
