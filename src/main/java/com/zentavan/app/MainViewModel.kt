/*
 * Keeps the chat app's state in Compose-observable properties backed by a LocalStore, and offers
 * operations that edit personas, messages and API settings. attach must run before any change,
 * because every change is written out through persist. fetchModels and send launch coroutines in
 * viewModelScope that make blocking OkHttp calls on the IO dispatcher and then write their results
 * back into state. send appends the user's message, posts the persona prompt plus recent history
 * to the chat-completions endpoint, and appends the reply, or the error text, as an assistant
 * message.
 */
package com.zentavan.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Tags are split at spaces, ',' and '，'; at most 4 are kept. */
internal fun splitTags(tags: String) = tags.split(" ", ",", "，").map { it.trim() }.filter { it.isNotBlank() }.take(4)

class MainViewModel : ViewModel() {
    var data by mutableStateOf(AppData())
        private set
    // Chooses the persona that send talks to; when it matches no persona, send does nothing.
    var selectedId by mutableStateOf<String?>(null)
    // Guards send against overlapping requests; it is set before the request starts and cleared
    // after the reply is appended.
    var sending by mutableStateOf(false)
    var availableModels by mutableStateOf<List<String>>(emptyList())
        private set
    var modelLoading by mutableStateOf(false)
        private set
    var modelError by mutableStateOf<String?>(null)
        private set
    private lateinit var store: LocalStore

    fun attach(context: Context) {
        // A second attach keeps the first store and the data already in memory instead of loading
        // again.
        if (::store.isInitialized) return
        store = LocalStore(context)
        data = store.load()
        selectedId = data.personas.firstOrNull()?.id
    }
    private fun persist() = store.save(data)

    fun addPersona(name: String, description: String, avatar: String, greeting: String, tags: String) {
        // Blank fields fall back to defaults, except name and avatar, which stay empty strings.
        val persona = Persona(
            name = name.ifBlank { "" },
            description = description.ifBlank { "待补充的角色设定" },
            avatar = avatar.ifBlank { "" },
            greeting = greeting.ifBlank { "很高兴见到你。今天想和我聊些什么？" },
            tags = splitTags(tags)
        )
        data = data.copy(personas = data.personas + persona)
        selectedId = persona.id
        persist()
    }

    fun addPersona(name: String, description: String) = addPersona(name, description, "", "", "")

    fun updatePersona(persona: Persona) {
        // Replaces the persona by id; when no id matches, the list is unchanged but is still
        // saved.
        data = data.copy(personas = data.personas.map { if (it.id == persona.id) persona else it })
        persist()
    }

    fun deletePersona(id: String) {
        // Also drops that persona's messages; the selection then moves to the first remaining
        // persona, even if a different one was selected.
        data = data.copy(
            personas = data.personas.filterNot { it.id == id },
            messages = data.messages.filterNot { it.personaId == id }
        )
        selectedId = data.personas.firstOrNull()?.id
        persist()
    }

    fun updateApi(base: String, key: String, model: String) {
        // Trailing slashes are stripped so that the paths appended later join with a single slash;
        // a blank base or model gets a default, and the key is trimmed.
        data = data.copy(api = ApiConfig(base.trimEnd('/').ifBlank { "https://api.deepseek.com/v1" }, key.trim(), model.ifBlank { "deepseek-chat" }))
        persist()
    }

    fun fetchModels(base: String, key: String) {
        // Skips the request on blank input or while a fetch is running, so only one fetch runs at
        // a time.
        if (base.isBlank() || key.isBlank() || modelLoading) return
        modelLoading = true
        modelError = null
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url(base.trimEnd('/') + "/models")
                        .header("Authorization", "Bearer ${key.trim()}")
                        .build()
                    OkHttpClient().newCall(request).execute().use { response ->
                        val text = response.body?.string().orEmpty()
                        if (!response.isSuccessful) error("HTTP ${response.code}")
                        // Reads the ids under "data", dropping entries that have no id, and sorts
                        // them; a missing "data" gives an empty list.
                        Json.parseToJsonElement(text).jsonObject["data"]?.jsonArray.orEmpty()
                            .mapNotNull { it.jsonObject["id"]?.jsonPrimitive?.content }
                            .sorted()
                    }
                }
            }.onSuccess {
                availableModels = it
                if (it.isEmpty()) modelError = "接口未返回模型列表，可手动输入"
            }.onFailure {
                modelError = "无法获取模型：${it.message ?: "请检查 URL、Key 和网络"}"
            }
            // Runs after both success and failure, which lets the next fetch pass the check above.
            modelLoading = false
        }
    }

    fun send(text: String) {
        val persona = data.personas.find { it.id == selectedId } ?: return
        if (text.isBlank() || sending) return
        val user = ChatMessage(personaId = persona.id, role = "user", text = text.trim())
        data = data.copy(messages = data.messages + user)
        persist(); sending = true
        viewModelScope.launch {
            // history is read when the coroutine runs, so it includes the user message just added;
            // a failure's message becomes the reply text.
            val reply = runCatching { askApi(persona, data.messages.filter { it.personaId == persona.id }) }
                .getOrElse { it.message ?: "请检查网络和 API 配置" }
            data = data.copy(messages = data.messages + ChatMessage(personaId = persona.id, role = "assistant", text = reply))
            persist(); sending = false
        }
    }

    private suspend fun askApi(persona: Persona, history: List<ChatMessage>): String = withContext(Dispatchers.IO) {
        // Thrown inside send's runCatching, so this message is shown as the assistant's reply.
        if (data.api.apiKey.isBlank()) throw IllegalArgumentException("请先在设置中填写 DeepSeek API Key")
        val requestJson = buildString {
            append("{\"model\":\"${data.api.model}\",\"messages\":[")
            // The system content is the name and description joined with no separator, followed by
            // a fixed instruction.
            append("{\"role\":\"system\",\"content\":\"${esc(persona.name + persona.description + "。请始终以这个角色自然、真诚地回应。 ")}\"}")
            // Sends at most 20 messages: with 25 stored for this persona, messages 6 through 25
            // are sent.
            history.takeLast(20).forEach { append(",{\"role\":\"${it.role}\",\"content\":\"${esc(it.text)}\"}") }
            append("]}")
        }
        val request = Request.Builder().url(data.api.baseUrl + "/chat/completions").header("Authorization", "Bearer ${data.api.apiKey}").header("Content-Type", "application/json").post(requestJson.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        OkHttpClient().newCall(request).execute().use { response ->
            val body = response.body?.string() ?: error("")
            if (!response.isSuccessful) error("DeepSeek 返回 ${response.code}$body")
            // Takes choices[0].message.content; if any level is missing, the call fails with an
            // error.
            Json.parseToJsonElement(body).jsonObject["choices"]?.jsonArray?.firstOrNull()
                ?.jsonObject?.get("message")?.jsonObject?.get("content")?.jsonPrimitive?.content
                ?: error("未取得模型回复")
        }
    }

    // Escapes text for use inside a JSON string literal; newlines become \n.
    private fun esc(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
}
