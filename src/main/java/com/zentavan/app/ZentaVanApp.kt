/*
 * Compose screens for the whole app, all reading and writing one MainViewModel. Three tabs show
 * the persona list, the chat with the selected persona, and the API settings, all in one scrolling
 * column. A shared MutableState<Persona?> opens the editor dialog over any tab when it is set.
 * Save, delete or dismiss clears it, which closes the dialog.
 */
package com.zentavan.app

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

val Lilac = Color(0xFFB39DFF)
val TextSoft = Color(0xFFA7A3BC)

/** The whole app, in a dark theme: tabs for the personas, the chat and the settings, and the persona editor. */
@Composable
fun ZentaVanApp() {
    val model: MainViewModel = viewModel()
    // This runs on every recomposition, not once, so attach is called again each time the screen
    // redraws.
    model.attach(LocalContext.current)
    val editor = remember { mutableStateOf<Persona?>(null) }
    var tab by remember { mutableIntStateOf(0) }
    MaterialTheme(darkColorScheme(primary = Lilac)) {
        Surface(Modifier.fillMaxSize()) {
            Column {
                TabRow(tab) {
                    listOf("角色", "聊天", "设置").forEachIndexed { i, title -> Tab(tab == i, { tab = i }, text = { Text(title) }) }
                }
                // Every tab draws straight into this one scrolling Column, so the 12dp spacing
                // falls between each field, card and bubble. ChatScreen is a ColumnScope extension
                // so it can align its bubbles.
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    when (tab) {
                        0 -> PersonaList(model, editor)
                        1 -> ChatScreen(model)
                        else -> SettingsScreen(model)
                    }
                }
            }
            editor.value?.let { PersonaEditor(model, it, editor) }
        }
    }
}

internal fun PersonaAvatarContent(persona: Persona): @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) { Text(persona.avatar, fontSize = 24.sp) }
}

/**
 * Field i shows and edits values[i], so values must hold at least as many states as there are
 * labels, or the indexing throws.
 */
@Composable
private fun Fields(labels: List<String>, values: List<MutableState<String>>) = labels.forEachIndexed { i, label ->
    OutlinedTextField(values[i].value, { values[i].value = it }, Modifier.fillMaxWidth(), label = { Text(label) })
}

@Composable
private fun PersonaList(model: MainViewModel, editor: MutableState<Persona?>) {
    // A blank Persona counts as new in PersonaEditor because no stored persona has its id.
    Button(onClick = { editor.value = Persona(name = "", description = "", avatar = "", greeting = "") }) { Text("新建角色") }
    if (model.data.personas.isEmpty()) Text("还没有角色", color = TextSoft)
    model.data.personas.forEach { persona ->
        Card(onClick = { model.selectedId = persona.id }, Modifier.fillMaxWidth()) { PersonaCardContent(model, persona, editor) }
    }
}

/** Creates the persona given if it is not stored yet, else edits it. */
@Composable
private fun PersonaEditor(model: MainViewModel, persona: Persona, editor: MutableState<Persona?>) {
    val isNew = model.data.personas.none { it.id == persona.id }
    // Keyed on persona, so opening another persona resets the five field states; tags are joined
    // with spaces here and split again on save.
    val values = remember(persona) {
        listOf(persona.name, persona.description, persona.avatar, persona.greeting, persona.tags.joinToString(" ")).map { mutableStateOf(it) }
    }
    // The saved strings come back in label order. A new persona goes to addPersona with its raw
    // tag text, while a stored one is copied with splitTags applied. Delete is offered only for
    // stored personas.
    AlertDialog(
        onDismissRequest = { editor.value = null },
        title = { Text(if (isNew) "新建角色" else "编辑角色") },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) { Fields(listOf("名称", "描述", "头像", "开场白", "标签"), values) } },
        confirmButton = {
            TextButton(onClick = {
                val (name, description, avatar, greeting, tags) = values.map { it.value }
                if (isNew) model.addPersona(name, description, avatar, greeting, tags)
                else model.updatePersona(persona.copy(name = name, description = description, avatar = avatar, greeting = greeting, tags = splitTags(tags)))
                editor.value = null
            }) { Text("保存") }
        },
        dismissButton = { if (!isNew) TextButton(onClick = { model.deletePersona(persona.id); editor.value = null }) { Text("删除") } }
    )
}

@Composable
private fun ColumnScope.ChatScreen(model: MainViewModel) {
    // Without a selected persona only a hint shows; return works here because Text returns Unit.
    val persona = model.data.personas.find { it.id == model.selectedId } ?: return Text("请先在角色页选择聊天角色", color = TextSoft)
    val input = remember { mutableStateOf("") }
    Text(persona.name, fontWeight = FontWeight.Bold, fontSize = 20.sp)
    // The greeting opens the conversation; the user's messages stand at the right.
    (listOf(ChatMessage(personaId = persona.id, role = "assistant", text = persona.greeting)) + model.data.messages.filter { it.personaId == persona.id }).forEach {
        // The greeting is built afresh on each recomposition rather than stored. Like every role
        // other than user, it is drawn at the left in the faint white bubble.
        val fromUser = it.role == "user"
        Surface(Modifier.align(if (fromUser) Alignment.End else Alignment.Start), RoundedCornerShape(16.dp), if (fromUser) Lilac.copy(alpha = .3f) else Color.White.copy(alpha = .06f)) {
            Text(it.text, Modifier.padding(12.dp))
        }
    }
    Fields(listOf("消息"), listOf(input))
    // The draft is cleared as soon as send is called, not when the reply arrives, and the disabled
    // button blocks a second request meanwhile.
    Button(onClick = { model.send(input.value); input.value = "" }, enabled = !model.sending) { Text(if (model.sending) "发送中…" else "发送") }
}

@Composable
private fun SettingsScreen(model: MainViewModel) {
    // Seeded once from the stored config when the tab opens, so later changes to data.api show
    // only after the tab is reopened.
    val values = remember { model.data.api.let { listOf(it.baseUrl, it.apiKey, it.model) }.map { mutableStateOf(it) } }
    val (base, key, name) = values
    Fields(listOf("Base URL", "API Key", "模型"), values)
    Button(onClick = { model.updateApi(base.value, key.value, name.value) }) { Text("保存") }
    // Lists models with the typed, unsaved URL and key; picking a chip only fills the model field
    // until save is pressed.
    Button(onClick = { model.fetchModels(base.value, key.value) }) { Text("获取模型") }
    if (model.modelLoading) Text("正在获取模型…", color = TextSoft)
    model.modelError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    model.availableModels.forEach { id -> SuggestionChip(onClick = { name.value = id }, label = { Text(id) }) }
}
