/*
 * Supplies a fixed list of three ads and opens an ad's link in any app that accepts a view intent
 * for that URI. getAds builds a new list on each call. openAdUrl launches a URL, such as an
 * AdItem's, and returns nothing. If the launch throws, it logs the error instead of passing it on.
 */
package com.example.hyperautoresponder.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.example.hyperautoresponder.R

object AdRepository {
    
    fun getAds(): List<AdItem> {
        return listOf(
            AdItem(
                imageResource = R.drawable.ad_hyperbolic_games,
                url = "https://indie-studio.example",
                displayName = "Indie Studio"
            ),
            AdItem(
                imageResource = R.drawable.ad_secondlife,
                url = "https://secondlife.com",
                displayName = "Second Life"
            ),
            AdItem(
                imageResource = R.drawable.ad_tresam_youtube,
                url = "https://video-channel.example",
                displayName = "Video Channel"
            )
        )
    }
    
    fun openAdUrl(context: Context, url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // Lets startActivity work when the context is not an Activity, such as an application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            Log.d("HAR", "Opened ad URL: $url")
        } catch (e: Exception) {
            Log.e("HAR", "Failed to open ad URL: $url", e)
        }
    }
}
