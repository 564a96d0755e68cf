/*
 * Immutable persona record; only name and description are required, the rest default.
 */
package com.zentavan.app

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * If decoded data omits id, a fresh random UUID is generated.
 */
@Serializable
data class Persona(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val description: String,
    val avatar: String = "✦",
    val greeting: String = "很高兴见到你。今天想和我聊些什么？",
    val tags: List<String> = emptyList(),
    val color: Long = 0xFF4D7CFE
)
