/*
 * Immutable record of six strings describing one downloadable file and its display text.
 */
package com.example.hyperautoresponder

data class SuggestedLocalModel(
    val id: String,
    val title: String,
    val sizeLabel: String,
    val description: String,
    val fileName: String,
    val downloadUrl: String
)
