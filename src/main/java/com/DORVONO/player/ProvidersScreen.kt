/*
 * Manages provider configurations through a list with per-row actions, one add button per provider
 * type, and an editor for one provider. The screen shows either the editor, when editing holds a
 * provider or addType holds a type, or the list. Activation, toggles, deletes, moves and saves
 * each run in a coroutine and go through ProviderStorage and the root's shared state. Account info
 * and messages are kept in maps keyed by provider id, loading ids in a set. The small helpers only
 * read or set a MutableState, and two formatters turn an expiry time into text.
 */
package com.DORVONO.player

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The PROVIDERS screen: the stored providers, each with its row actions, the add-type choice and the
 * editor. [providers] and [activeProviderId] are the root's state, so the catalogs see every change.
 */
@Composable
fun ProvidersScreen(
    profile: DvDeviceProfile,
    providers: MutableState<List<ProviderConfig>>,
    activeProviderId: MutableState<String>
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val editing = remember { mutableStateOf<ProviderConfig?>(null) }
    val addType = remember { mutableStateOf<ProviderType?>(null) }
    val accountInfoByProvider = remember { mutableStateOf<Map<String, ProviderAccountInfo>>(emptyMap()) }
    val revealedPasswords = remember { mutableStateOf<Set<String>>(emptySet()) }
    val accountInfoMessages = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val accountInfoLoading = remember { mutableStateOf<Set<String>>(emptySet()) }

    // An existing provider's own type wins over the add choice. Either one being set opens the
    // editor.
    val editorType = editing.value?.type ?: addType.value
    if (editorType != null) {
        // Back clears both editor states, the same as Cancel.
        BackHandler { setProviderEditing(editing, null); setProviderAddType(addType, null) }
        ProviderEditor(editing.value, editorType, onCancel = {
            setProviderEditing(editing, null)
            setProviderAddType(addType, null)
        }) { candidate ->
            scope.launch {
                // finishProviderSave gets a callback that reloads the list and the active id from
                // storage, plus both editor states.
                finishProviderSave(context, candidate, { reloadProviderList(scope, context, providers, activeProviderId) }, editing, addType)
            }
        }
        // While the editor is open, the list and its add buttons are not composed.
        return
    }

    val list = providers.value
    val content = ProviderManagerItemContent(
        items = list,
        deviceProfile = profile,
        onActivate = { p ->
            scope.launch {
                // The id is stored first and written into the shared state afterwards, so the
                // state changes only after the store call returns.
                ProviderStorage.setActiveProviderId(context, p.id)
                writeActiveProviderId(activeProviderId, p.id)
            }
        },
        activeProviderId = activeProviderId.value,
        onToggleEnabled = { p -> scope.launch { toggleProviderEnabled(context, p, providers, scope, activeProviderId) } },
        onDelete = { p -> scope.launch { deleteProviderAndRefresh(context, p, providers, activeProviderId) } },
        editing = editing,
        accountInfoByProvider = accountInfoByProvider,
        revealedPasswords = revealedPasswords,
        accountInfoMessages = accountInfoMessages,
        accountInfoLoading = accountInfoLoading,
        onMove = { p, offset -> scope.launch { moveProviderAndUpdate(context, p, offset, providers) } },
        providers = list
    )
    Column(Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 24.dp)) {
        Text("Providers", color = Color.White, fontSize = 28.sp)
        Row {
            // The editor's when blocks are exhaustive over ProviderType, so every type that gets
            // an Add button here must have a branch there for the code to compile.
            ProviderType.entries.forEach { type ->
                DORVONOCompactButton("Add ${type.name}") { setProviderAddType(addType, type) }
            }
        }
        if (list.isEmpty()) {
            Text("No providers yet. Add an Xtream, M3U or Stalker provider.", color = DvMuted, fontSize = 14.sp)
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Items are keyed by provider id, and LazyColumn rejects duplicate keys, so ids must
            // be unique in the list.
            items(
                count = list.size,
                key = ProviderIndexedItems({ _, p -> p.id }, list),
                contentType = ProviderIndexedItemsWithoutKey(list)
            ) { i -> content(this, i) }
        }
    }
}

/** The editor of one provider: the fields its type needs, Test Connection, Save and Cancel. */
@Composable
private fun ProviderEditor(
    initial: ProviderConfig?,
    type: ProviderType,
    onCancel: () -> Unit,
    onSave: (ProviderConfig) -> Unit
) {
    val focusManager = LocalFocusManager.current
    // A new provider starts with blank id and name and the chosen type.
    val start = initial ?: ProviderConfig(id = "", name = "", type = type)
    // Keyed on initial and type, so opening another provider or type resets the form and drops
    // unsaved edits.
    val form = remember(initial, type) { mutableStateOf(start) }
    // Holds the label of the field in edit mode, so labels act as field ids and must differ within
    // one form.
    val editingField = remember { mutableStateOf<String?>(null) }
    val testMessage = remember { mutableStateOf("") }
    val testing = remember { mutableStateOf(false) }

    @Composable
    fun field(label: String, value: String, password: Boolean = false, keyboardType: KeyboardType = KeyboardType.Text, update: (String) -> ProviderConfig) {
        // Remembered per call site, so each field keeps its own requester across recompositions.
        val requester = remember { FocusRequester() }
        // onFinishEdit clears the edit state only if this field still owns it, so a late finish
        // from one field can't end another field's edit. Moving up or down clears it before moving
        // focus.
        DORVONOProviderTextField(
            label = label,
            value = value,
            onValueChange = { form.value = update(it) },
            isEditing = editingField.value == label,
            browseFocusRequester = requester,
            onRequestEdit = { editingField.value = label },
            onMoveUpFromEdit = { editingField.value = null; focusManager.moveFocus(FocusDirection.Up) },
            onMoveDownFromEdit = { editingField.value = null; focusManager.moveFocus(FocusDirection.Down) },
            onFinishEdit = { if (editingField.value == label) editingField.value = null },
            password = password,
            keyboardType = keyboardType
        )
    }

    val p = form.value
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 32.dp, vertical = 24.dp)) {
        Text(if (initial == null) "Add ${type.name} provider" else "Edit ${initial.name}", color = Color.White, fontSize = 26.sp)
        Spacer(Modifier.height(8.dp))
        // Update lambdas read form.value when called, not the p captured at composition, and each
        // copies only its own property.
        field("Name", p.name) { form.value.copy(name = it) }
        when (type) {
            ProviderType.XTREAM -> {
                field("Server URL", p.serverUrl, keyboardType = KeyboardType.Uri) { form.value.copy(serverUrl = it) }
                field("Username", p.username) { form.value.copy(username = it) }
                field("Password", p.password, password = true, keyboardType = KeyboardType.Password) { form.value.copy(password = it) }
            }
            ProviderType.M3U -> {
                field("Playlist URL", p.m3uUrl, keyboardType = KeyboardType.Uri) { form.value.copy(m3uUrl = it) }
                field("EPG URL", p.epgUrl, keyboardType = KeyboardType.Uri) { form.value.copy(epgUrl = it) }
            }
            ProviderType.STALKER -> {
                // Stalker keeps its portal address in serverUrl, the same property Xtream uses for
                // its server URL.
                field("Portal URL", p.serverUrl, keyboardType = KeyboardType.Uri) { form.value.copy(serverUrl = it) }
                field("MAC Address", p.macAddress) { form.value.copy(macAddress = it) }
                field("Serial Number", p.serialNumber) { form.value.copy(serialNumber = it) }
                field("EPG URL", p.epgUrl, keyboardType = KeyboardType.Uri) { form.value.copy(epgUrl = it) }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row {
            // Disabled while a test runs, so this editor has only one test in flight. The result
            // callback turns it back on.
            DORVONOCompactButton(if (testing.value) "Testing…" else "Test Connection", enabled = !testing.value) {
                testing.value = true
                testMessage.value = ""
                // The success flag is ignored; only the message is shown.
                val onResult: (Boolean, String) -> Unit = { _, message ->
                    testing.value = false
                    testMessage.value = message
                }
                when (type) {
                    // Tests use p, the form as it was at the last composition.
                    ProviderType.XTREAM -> XtreamApi.testConnection(p.serverUrl, p.username, p.password, onResult)
                    ProviderType.M3U -> M3uApi.testConnection(p.m3uUrl, onResult)
                    ProviderType.STALKER -> StalkerApi.testConnection(p, onResult)
                }
            }
            // Save hands over the current form with no field checks here.
            DORVONOCompactButton("Save") { onSave(form.value) }
            DORVONOCompactButton("Cancel") { onCancel() }
        }
        if (testMessage.value.isNotBlank()) {
            Text(testMessage.value, color = DvMuted, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}

fun readProviders(state: MutableState<List<ProviderConfig>>): List<ProviderConfig> = state.value

fun writeProviders(state: MutableState<List<ProviderConfig>>, value: List<ProviderConfig>) {
    state.value = value
}

fun writeActiveProviderId(state: MutableState<String>, value: String) {
    state.value = value
}

/** Reads the stored list and active provider back into the root's state. */
fun reloadProviderList(
    scope: CoroutineScope,
    context: Context,
    providers: MutableState<List<ProviderConfig>>,
    activeProviderId: MutableState<String>
) {
    // Runs in the given scope and writes the list before the active id.
    scope.launch {
        writeProviders(providers, ProviderStorage.loadProviders(context))
        writeActiveProviderId(activeProviderId, ProviderStorage.getActiveProviderId(context))
    }
}

fun setProviderEditing(state: MutableState<ProviderConfig?>, value: ProviderConfig?) {
    state.value = value
}

fun setProviderAddType(state: MutableState<ProviderType?>, value: ProviderType?) {
    state.value = value
}

fun providerRevealedPasswords(state: MutableState<Set<String>>): Set<String> = state.value

fun setProviderRevealedPasswords(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

/** Asks the Xtream server for the account's status, expiry and connections and keeps the answer per provider. */
fun refreshProviderAccountInfo(
    provider: ProviderConfig,
    loading: MutableState<Set<String>>,
    messages: MutableState<Map<String, String>>,
    byProvider: MutableState<Map<String, ProviderAccountInfo>>
) {
    // The id stays in loading until the callback runs. Every answer replaces the message, while a
    // null info keeps any earlier info for that provider.
    loading.value = loading.value + provider.id
    XtreamApi.getAccountInfo(provider) { _, info, message ->
        loading.value = loading.value - provider.id
        if (info != null) byProvider.value = byProvider.value + (provider.id to info)
        messages.value = messages.value + (provider.id to message)
    }
}

/** The expiry date of a subscription, e.g. "Jan 14, 2027". */
fun formatProviderExpiration(expiresAtMillis: Long): String =
    SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(Date(expiresAtMillis))

/** Whole days left until expiry, counting a started day, e.g. "12 days left", or "Expired". */
fun formatDaysRemaining(expiresAtMillis: Long): String {
    // Rounds up to whole days: 11.2 days gives 12 and 0.3 gives 1. Any time at or past expiry
    // gives 0 or less, so it shows "Expired".
    val days = ceil((expiresAtMillis - DORVONOClock.nowMillis()) / 86_400_000.0).toLong()
    return when {
        days <= 0L -> "Expired"
        days == 1L -> "1 day left"
        else -> "$days days left"
    }
}
