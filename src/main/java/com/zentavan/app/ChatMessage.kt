/*
 * Serializable chat entry for a persona, defaulting id to a random UUID and time to now.
 */
package com.zentavan.app

import kotlinx.serialization.Serializable
import java.util.UUID

@Serializable
data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val personaId: String,
    val role: String,
    val text: String,
    val time: Long = System.currentTimeMillis()
)
