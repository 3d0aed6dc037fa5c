/*
 * Shows a two-part screen: a card where a logged-in user picks the influencer used for calls, and
 * an embedded web page that fills the remaining height. The influencer list is fetched off the
 * main thread once the stored login state is true, then written back into Compose state. A tap
 * updates the in-memory selection and also writes it to PhoneCallSettingsRepository, which is
 * where the initial selection is read. The WebView is built once in the AndroidView factory, and
 * its reference is shared through webViewRef with the delayed load effect and the update callback.
 * sendMessageToHyperserver is independent of the screen: it builds a prompt, calls
 * OllamaRepository.generate on the IO dispatcher and turns any exception into null.
 */
package com.example.hyperautoresponder.ui

import android.content.Context
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.hyperautoresponder.data.InfluencerData
import com.example.hyperautoresponder.data.OllamaRepository
import com.example.hyperautoresponder.data.PhoneCallSettingsRepository
import com.example.hyperautoresponder.data.ServerAuthRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun InfluencersHubTab(context: Context) {
    // The list starts empty, so a logged-in user sees the "no influencers" message until loading
    // finishes or if the server returns nothing.
    var influencers by remember { mutableStateOf<List<InfluencerData>>(emptyList()) }
    // remember reads the stored id only on first composition; after that, only onSelect changes
    // it.
    var selectedInfluencerId by remember { mutableStateOf(PhoneCallSettingsRepository.getSelectedInfluencerId(context)) }
    // Read once and not reassigned here, so a login made elsewhere is only seen when this
    // composable enters composition again.
    var isLoggedIn by remember { mutableStateOf(ServerAuthRepository.isLoggedIn(context)) }
    val scope = rememberCoroutineScope()

    // Keyed on isLoggedIn. The inner launch uses the composable's own scope, which is cancelled
    // when the composable leaves composition.
    LaunchedEffect(isLoggedIn) {
        if (isLoggedIn) {
            scope.launch {
                // loadInfluencers calls this after withContext returns to the caller's dispatcher,
                // so the state write happens where the effect runs, not on the IO pool.
                loadInfluencers(context, { influencers = it })
            }
        }
    }

    // Layout principal
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // 1. Sección de selección de influencer
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = "Influencer para Llamadas",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )

                // The logged-out message wins even if a list was loaded earlier; the list is shown
                // only when logged in and non-empty.
                if (!isLoggedIn) {
                    Text(
                        text = "Debes iniciar sesión en la pestaña 'Ajustes' para seleccionar un influencer",
                        color = Color.Gray,
                        fontSize = 12.sp
                    )
                } else if (influencers.isEmpty()) {
                    Text(
                        text = "No tienes influencers disponibles",
                        color = Color.Gray,
                        fontSize = 12.sp
                    )
                } else {
                    LazyColumn(
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The selection is matched by id, so a stored id that matches no loaded
                        // influencer highlights no card. The state write recomposes at once; the
                        // repository call persists the choice.
                        items(influencers) { inf ->
                            InfluencerCallCard(
                                influencer = inf,
                                isSelected = (inf.id == selectedInfluencerId),
                                onSelect = {
                                    selectedInfluencerId = inf.id
                                    PhoneCallSettingsRepository.setSelectedInfluencerId(context, inf.id)
                                }
                            )
                        }
                    }
                }
            }
        }

        // 2. WebView de InfluencersHub - Usar referencia compartida
        val webViewRef = remember { mutableStateOf<WebView?>(null) }
        val isWebViewReady = remember { mutableStateOf(false) }

        // Cargar la URL una sola vez, tras una breve espera
        LaunchedEffect(Unit) {
            // The short wait lets the AndroidView factory run first. If webViewRef is still null
            // afterwards, the safe call skips this load and only the factory's posted load
            // happens.
            kotlinx.coroutines.delay(100)
            webViewRef.value?.loadUrl("https://portal.example")
            isWebViewReady.value = true
        }

        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    // With any WebViewClient set, links are loaded inside this WebView instead of
                    // being handed to another app.
                    webViewClient = InfluencersWebViewClient()
                    webChromeClient = WebChromeClient()

                    // Interfaz de JavaScript expuesta a la página
                    addJavascriptInterface(AudioBridge(context, webViewRef), "AndroidAppInterface")

                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        databaseEnabled = true
                        loadWithOverviewMode = false
                        useWideViewPort = true
                        setSupportZoom(true)
                        builtInZoomControls = true
                        displayZoomControls = false
                        cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
                        allowFileAccess = false
                        allowContentAccess = true
                        allowFileAccessFromFileURLs = false
                        allowUniversalAccessFromFileURLs = false
                        mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        javaScriptCanOpenWindowsAutomatically = true
                        // With one window, a link or window.open meant for a new window loads in this WebView.
                        setSupportMultipleWindows(false)
                        blockNetworkLoads = false
                        blockNetworkImage = false
                        // The existing agent string is kept and a token is appended, so requests
                        // from this view carry both.
                        userAgentString = settings.userAgentString + " HyperAutoResponder"
                    }

                    // Stored before the load is queued, so the LaunchedEffect above can reach the
                    // same instance.
                    webViewRef.value = this
                    // post defers the load until the view's message queue runs it, after the
                    // factory has returned and the view is attached.
                    post { loadUrl("https://portal.example") }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            update = { view ->
                // Mantener la referencia al WebView actual
                webViewRef.value = view
            }
        )
    }
}

/**
 * Draws one selectable row; the whole card is the click target, and the selection state comes from
 * the caller.
 */
@Composable
private fun InfluencerCallCard(
    influencer: InfluencerData,
    isSelected: Boolean,
    onSelect: () -> Unit
) {
    Card(
        onClick = onSelect,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) {
                // A selected row gets the primary container colour and an "OK" mark at its end, so
                // the choice shows in two ways.
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surface
            }
        )
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A corner radius of half the 48 dp side turns the card into a circle around the
            // avatar.
            Card(
                modifier = Modifier.size(48.dp),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(24.dp)
            ) {
                InfluencerAvatar(influencer)
            }

            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(text = influencer.name, fontWeight = FontWeight.Bold)
                // Only a non-null biography is shown. For example, a 100-character bio shows its
                // first 80 characters plus "...", while an 80-character bio is shown whole with no
                // ellipsis.
                influencer.biography?.let { bio ->
                    Text(
                        text = bio.take(80) + if (bio.length > 80) "..." else "",
                        color = Color.Gray,
                        fontSize = 12.sp
                    )
                }
            }

            if (isSelected) {
                Text(
                    text = "OK",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Pide la lista al servidor fuera del hilo principal y la entrega en el hilo del llamador.
 */
private suspend fun loadInfluencers(context: Context, onLoaded: (List<InfluencerData>) -> Unit) {
    // Only the server call runs on IO. Nothing is caught here, so an exception from getInfluencers
    // propagates to the launching coroutine and onLoaded is not called.
    val list = withContext(Dispatchers.IO) { ServerAuthRepository.getInfluencers(context) }
    onLoaded(list)
}

/**
 * It has no overrides, so it keeps the default WebViewClient behaviour.
 */
private class InfluencersWebViewClient : WebViewClient()

@Composable
private fun InfluencerAvatar(influencer: InfluencerData) {
    /**
     * A filled circle with the name's first character in upper case; an empty name gives an empty
     * label.
     */
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.primary, CircleShape), contentAlignment = Alignment.Center) {
        Text(influencer.name.take(1).uppercase(), color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
    }
}

/**
 * Envía un mensaje a HyperServer y retorna la respuesta generada, o null si falla.
 */
suspend fun sendMessageToHyperserver(
    context: Context,
    systemPrompt: String,
    message: String
): String? {
    return withContext(Dispatchers.IO) {
        try {
            // El prompt final será el systemPrompt + el mensaje del usuario
            val fullPrompt = if (systemPrompt.isNotEmpty()) {
                "$systemPrompt\n\nUsuario: $message\n\nAsistente:"
            } else {
                // With an empty system prompt, the message goes out unchanged. Otherwise "Be
                // brief" and "Hi" become "Be brief\n\nUsuario: Hi\n\nAsistente:", ending at the
                // assistant label for the model to continue.
                message
            }

            // Whatever generate returns is passed back unchanged, still inside the IO context.
            OllamaRepository.generate(context, fullPrompt)
        } catch (e: Exception) {
            // Any Exception from building the prompt or from generate is logged under the tag
            // "HAR", and the caller gets null instead of an exception.
            Log.e("HAR", "Error enviando mensaje: ${e.message}")
            null
        }
    }
}
