/*
 * Holds one chat message, with a timestamp that defaults to creation time in epoch milliseconds.
 */
package com.example.hyperautoresponder

data class Message(val text: String, val isUser: Boolean, val timestamp: Long = System.currentTimeMillis())
