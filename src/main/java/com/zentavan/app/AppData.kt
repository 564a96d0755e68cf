/*
 * Serializable data for personas, chat messages and API settings, with a default on every field.
 */
package com.zentavan.app

import kotlinx.serialization.Serializable

/** All that LocalStore saves, as one value; AppData() is empty data. */
@Serializable
data class AppData(
    val personas: List<Persona> = emptyList(),
    val messages: List<ChatMessage> = emptyList(),
    val api: ApiConfig = ApiConfig()
)

/**
 * The default key is blank, with DeepSeek's base URL and chat model.
 */
@Serializable
data class ApiConfig(
    val baseUrl: String = "https://api.deepseek.com/v1",
    val apiKey: String = "",
    val model: String = "deepseek-chat"
)
