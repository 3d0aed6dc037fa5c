/*
 * Walks the four tabs of MainActivity and prints every semantics node that has text, with its role
 * and, for input fields, the current content. The result is a plain-text dump of each screen. The
 * server is started against the launched activity and stopped only after the last tab has been
 * printed.
 */
package com.example.hyperautoresponder

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (`mvn -q test -Dtest=StartApp`), not a test: starts the stand-in
 * servers, points the app's settings at them, lets Robolectric create MainActivity and prints what
 * each tab of the main screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val server = startStandIn(rule.activity)
        println("Stand-in servers on ${server.baseUrl}")
        for (tab in listOf("Inicio", "IA", "Influencers", "Ajustes")) {
            rule.onNodeWithText(tab).performClick()
            rule.waitForIdle()
            println("\n== $tab ==")
            // The matcher accepts every node so nothing on the tab is skipped; nodes without text
            // are dropped at print time.
            rule.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes().forEach { node ->
                val value = node.config.getOrNull(SemanticsProperties.EditableText)?.let { " [campo: $it]" } ?: ""
                // An editable node prints its texts followed by " [campo: value]"; the role, when
                // present, goes in front.
                val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.plus(value)
                val role = node.config.getOrNull(SemanticsProperties.Role)
                if (!text.isNullOrBlank()) println(if (role != null) "  [$role] $text" else "  $text")
            }
        }
        server.stop()
    }
}
