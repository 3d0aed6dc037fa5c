/*
 * Holds one ad's drawable resource ID, link target and shown label.
 */
package com.example.hyperautoresponder.data

data class AdItem(
    val imageResource: Int,
    val url: String,
    val displayName: String
)
