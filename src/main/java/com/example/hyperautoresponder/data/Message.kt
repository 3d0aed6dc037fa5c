/*
 * One chat message: its text, a timestamp, and a flag for whether the user sent it.
 */
package com.example.hyperautoresponder.data

data class Message(
    val text: String,
    val timestamp: Long,
    val isFromUser: Boolean
)
