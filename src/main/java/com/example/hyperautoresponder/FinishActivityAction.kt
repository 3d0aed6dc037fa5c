/*
 * Finishes the wrapped context when it is a ComponentActivity; any other context is silently
 * ignored.
 */
package com.example.hyperautoresponder

import android.content.Context
import androidx.activity.ComponentActivity

internal class FinishActivityAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        (context as? ComponentActivity)?.finish()
    }
}
