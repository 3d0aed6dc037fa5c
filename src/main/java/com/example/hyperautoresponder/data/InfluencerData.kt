package com.example.hyperautoresponder.data

/**
 * Data class con la información de un influencer
 */
data class InfluencerData(
    val id: Int,                    // ID del influencer
    val name: String,               // Nombre del bot
    val photoUrl: String?,          // Ruta de la foto del personaje
    val biography: String?,         // Biografía del personaje
    val agenda: String?             // Agenda del personaje
)
