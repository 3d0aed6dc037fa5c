// Stand-in for the Google Mobile Ads SDK start (com.google.android.gms:play-services-ads), which
// no registry reachable here serves. The app shows only its own house ads, so starting the SDK
// does nothing.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    /**
     * An empty body: unlike the Google Mobile Ads SDK, nothing is started here.
     */
    @JvmStatic fun initialize(context: Context) {}
}
