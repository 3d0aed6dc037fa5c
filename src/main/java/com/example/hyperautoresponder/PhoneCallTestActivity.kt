/*
 * Simulates a voice call with the assistant on a test screen, and also offers a plain text chat.
 * Starting a call checks the microphone permission and plays the default ringtone one to three
 * times. It then loops: record up to ten seconds of audio to a file, encode it as base64, send it
 * with the stored system prompt through sendMessageToHyperserver, show the reply, pass the reply
 * to playAudioFromBase64, and record again while the call stays active. All state lives in
 * remembered Compose values shared by local functions, and three reassignable action lambdas let
 * those functions call each other in a cycle.
 */
package com.example.hyperautoresponder

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.RingtoneManager
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.hyperautoresponder.data.OllamaRepository
import com.example.hyperautoresponder.data.SettingsRepository
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhoneCallTestActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen is the activity's only content and holds all call, recording and chat state
        // itself.
        setContent { PhoneCallTestScreen() }
    }
}

@Composable
fun PhoneCallTestScreen() {
    val context = LocalContext.current
    // Every value below is kept with remember and not rememberSaveable. It survives recomposition
    // but starts fresh when the activity is recreated.
    val messages = remember { mutableStateOf<List<Message>>(emptyList()) }
    val inputText = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val isCallActive = remember { mutableStateOf(false) }
    val isRecording = remember { mutableStateOf(false) }
    val isPlayingAudio = remember { mutableStateOf(false) }
    val scrollState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Read on every recomposition and used by the text send button, so it reflects the stored
    // prompt at the time of the latest recomposition.
    val systemPrompt = SettingsRepository.getOllamaSystemPrompt(context)
    // Read once for this composition and reused by every audio turn of a call.
    val personality = remember { SettingsRepository.getOllamaSystemPrompt(context) }
    
    // MediaRecorder para grabar
    val mediaRecorder = remember { mutableStateOf<MediaRecorder?>(null) }
    // Points at the file of the most recent recording. The stop step reads it and endCall deletes
    // it. Each new recording replaces the reference.
    val currentAudioFile = remember { mutableStateOf<File?>(null) }
    
    // MediaPlayer para reproducir
    val mediaPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    
    // Scroll automático al último mensaje
    LaunchedEffect(messages.value.size) {
        // The effect is keyed on the list size, so it reruns each time a message is appended. The
        // guard avoids scrolling to index -1 while the list is empty.
        if (messages.value.isNotEmpty()) {
            scrollState.animateScrollToItem(messages.value.size - 1)
        }
    }
    
    // Permisos
    val hasRecordPermission = remember {
        // This is a snapshot taken when the screen first composes. Afterwards only the launcher
        // callback below updates it.
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        hasRecordPermission.value = isGranted
        // Granting the permission only updates the flag and shows a toast. Whatever action asked
        // for it is not resumed, so the user has to tap again.
        if (isGranted) {
            Toast.makeText(context, "Permiso de micrófono otorgado", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "Se necesita permiso de micrófono para grabar audio", Toast.LENGTH_LONG).show()
        }
    }
    
    // Acciones asignadas más abajo; las funciones locales las invocan para poder referenciarse entre sí
    var stopRecordingAndSendAction: () -> Unit = {}
    // These local functions capture the vars by reference. A call made later, from a coroutine or
    // a player callback, therefore reaches whichever lambda was assigned most recently in that
    // composition pass, not the empty default.
    var startRecordingAutomaticallyAction: () -> Unit = {}
    var startRecordingAction: () -> Unit = {}
    
    // Función para solicitar permiso de micrófono
    fun requestMicrophonePermission() {
        // The request is asynchronous. Every caller returns without recording, and the result only
        // arrives in the launcher callback above.
        if (!hasRecordPermission.value) {
            requestPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    
    // Función para reproducir timbre
    fun playRingtone(times: Int, onComplete: () -> Unit) {
        // The count drives the recursion: each finished or failed ring releases its player and
        // calls itself with times - 1, and zero ends the chain through onComplete. Example: times
        // = 2 plays a ring, then playRingtone(1) plays another, then playRingtone(0) calls
        // onComplete.
        if (times <= 0) {
            onComplete()
            return
        }
        
        try {
            // Resolves the ringtone currently chosen in system settings.
            val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            val player = MediaPlayer()
            player.setDataSource(context, ringtoneUri)
            player.prepare()
            player.setOnCompletionListener {
                player.release()
                playRingtone(times - 1, onComplete)
            }
            // Returning true marks the error as handled. MediaPlayer then does not also fire the
            // completion listener, so the countdown steps only once per ring.
            player.setOnErrorListener { _, _, _ ->
                player.release()
                playRingtone(times - 1, onComplete)
                true
            }
            player.start()
        } catch (e: Exception) {
            Log.e("HAR", "Error reproduciendo timbre: ${e.message}")
            onComplete()
        }
    }
    
    fun stopRecordingAndSend() {
        stopRecordingAndSendAction()
    }
    
    fun startRecordingAutomatically() {
        startRecordingAutomaticallyAction()
    }
    
    fun startRecording() {
        startRecordingAction()
    }
    
    // Función para detener grabación y enviar automáticamente
    stopRecordingAndSendAction = {
        try {
            // stop must come before release. MediaRecorder throws from stop when no valid audio
            // was captured, for example right after start. The outer catch then logs the error,
            // clears isRecording and sends nothing.
            mediaRecorder.value?.let {
                it.stop()
                it.release()
            }
            mediaRecorder.value = null
            
            val audioFile = currentAudioFile.value
            // The turn moves to the loading phase only when a recording file exists: recording is
            // cleared, loading is set, and a placeholder bubble is added that stays in the list.
            if (audioFile != null && audioFile.exists()) {
                isRecording.value = false
                isLoading.value = true
                messages.value = messages.value + Message("Enviando audio...", isUser = false)
                
                scope.launch {
                    try {
                        // Leer el archivo de audio y convertir a base64
                        val audioBase64 = withContext(Dispatchers.IO) {
                            // Reading and encoding run on the IO dispatcher. NO_WRAP yields one
                            // line without newlines, and the size grows by 4/3. Example: a
                            // 15,000-byte recording becomes a 20,000-character string.
                            Base64.encodeToString(audioFile.readBytes(), Base64.NO_WRAP)
                        }
                        // Uses the prompt remembered for this composition.
                        // sendMessageToHyperserver turns its own failures into null, so a network
                        // or model error takes the else branch and does not reach the catch.
                        val response = sendMessageToHyperserver(context, personality, audioBase64)
                        isLoading.value = false
                        if (response != null) {
                            messages.value = messages.value + Message(response, isUser = false)
                            isPlayingAudio.value = true
                            // The reply text goes to the base64 audio player. Whether playback
                            // ends normally or fails, the callback clears isPlayingAudio and
                            // schedules the next recording.
                            playAudioFromBase64WithCallback(context, response) {
                                isPlayingAudio.value = false
                                startRecordingAutomatically()
                            }
                        } else {
                            messages.value = messages.value + Message("Error: sin respuesta", isUser = false)
                            // A missing reply still keeps the call loop going with a new
                            // recording.
                            startRecordingAutomatically()
                        }
                    } catch (e: Exception) {
                        // This path does not restart recording, so the loop pauses until the
                        // microphone button is pressed.
                        isLoading.value = false
                        messages.value = messages.value + Message("Error: ${e.message}", isUser = false)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("HAR", "Error deteniendo grabación: ${e.message}")
            isRecording.value = false
        }
    }
    
    // Función para iniciar grabación
    startRecordingAction = {
        if (!hasRecordPermission.value) {
            requestMicrophonePermission()
        } else {
            try {
                // The millisecond timestamp gives each recording its own file in the app's
                // external files directory.
                val audioFile = File(context.getExternalFilesDir(null), "call_audio_${System.currentTimeMillis()}.3gp")
                currentAudioFile.value = audioFile
                
                // MediaRecorder needs this order: source, then output format, then output file and
                // encoder, then prepare, then start. Calling these out of order throws
                // IllegalStateException, which the catch below handles.
                val recorder = MediaRecorder()
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                recorder.setOutputFile(audioFile.absolutePath)
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                recorder.prepare()
                recorder.start()
                
                // The state is set only after start succeeds, so a failed prepare or start leaves
                // no recorder stored.
                mediaRecorder.value = recorder
                isRecording.value = true
                messages.value = messages.value + Message("Grabando... Habla ahora", isUser = true)
                Log.d("HAR", "Grabación iniciada: ${audioFile.absolutePath}")
                
                // Detener y enviar automáticamente si sigue grabando
                scope.launch {
                    // Caps a turn at ten seconds. If the user has already stopped, isRecording is
                    // false and the timer does nothing.
                    delay(10000)
                    if (isRecording.value) {
                        stopRecordingAndSend()
                    }
                }
            } catch (e: Exception) {
                Log.e("HAR", "Error iniciando grabación: ${e.message}")
                isRecording.value = false
            }
        }
    }
    
    // Inicia una nueva grabación mientras la llamada siga activa
    startRecordingAutomaticallyAction = {
        if (!hasRecordPermission.value) {
            // With no active call this lambda does nothing, which is how the loop ends after
            // hanging up.
            requestMicrophonePermission()
        } else if (isCallActive.value) {
            scope.launch {
                // After the half-second pause the guard runs again. A recording starts only if the
                // call is still active and no recording, playback or request is in progress.
                // Example: hanging up during the pause sets isCallActive false, so no recorder
                // starts.
                delay(500)
                if (isCallActive.value && !isRecording.value && !isPlayingAudio.value && !isLoading.value) {
                    startRecording()
                }
            }
        }
    }
    
    fun startCall() {
        // Without the permission the call does not start; the user must tap the call button again
        // after granting it.
        if (!hasRecordPermission.value) {
            requestMicrophonePermission()
            return
        }
        
        scope.launch {
            try {
                // Iniciar llamada y reproducir timbre 1-3 veces
                isCallActive.value = true
                withContext(Dispatchers.Main) {
                    messages.value = messages.value + Message("Iniciando llamada...", isUser = false)
                }
                // Picks from an inclusive range, so 1, 2 or 3 rings. Example: 2 means two full
                // plays of the ringtone.
                val ringCount = (1..3).random()
                withContext(Dispatchers.Main) {
                    messages.value = messages.value + Message("Timbre... (timbrar $ringCount veces)", isUser = false)
                }
                // playRingtone returns as soon as the first ring starts and catches its own
                // errors, so this try covers only the setup. Its callback runs after the last
                // ring.
                playRingtone(ringCount) {
                    scope.launch {
                        // Esperar un momento y luego iniciar grabación automática
                        delay(1000)
                        startRecordingAutomatically()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    isCallActive.value = false
                    messages.value = messages.value + Message("Error: ${e.message}", isUser = false)
                }
            }
        }
    }
    
    // Each teardown step has its own try, so a failure in one does not skip the others. The
    // recorder is stopped only while isRecording is true.
    fun endCall() {
        scope.launch {
            try {
                if (isRecording.value) {
                    try {
                        mediaRecorder.value?.let {
                            it.stop()
                            it.release()
                        }
                        mediaRecorder.value = null
                    } catch (e: Exception) {
                    }
                }
                
                try {
                    mediaPlayer.value?.let {
                        it.release()
                    }
                    mediaPlayer.value = null
                } catch (e: Exception) {
                }
                
                try {
                    // Only the latest recording file is deleted.
                    currentAudioFile.value?.delete()
                    currentAudioFile.value = null
                } catch (e: Exception) {
                }
                
                // isLoading is left untouched. A request still in flight finishes, shows its
                // reply, and its callback reaches startRecordingAutomatically, which sees
                // isCallActive false and records nothing.
                withContext(Dispatchers.Main) {
                    isCallActive.value = false
                    isRecording.value = false
                    isPlayingAudio.value = false
                    messages.value = messages.value + Message("Llamada finalizada", isUser = false)
                }
            } catch (e: Exception) {
                Log.e("HAR", "Error colgando llamada: ${e.message}")
            }
        }
    }
    
    fun stopRecordingManually() {
        // Sends only if a recording is in progress; otherwise it does nothing.
        if (isRecording.value) {
            stopRecordingAndSend()
        }
    }
    
    // The call flag decides the whole layout: the full-screen call view or the chat with header,
    // message list and input bar.
    Box(modifier = Modifier.fillMaxSize()) {
        // Si hay una llamada activa, mostrar pantalla de llamada
        if (isCallActive.value) {
            // The microphone button toggles between the two phases. When not recording, it starts
            // a recording directly, without the 500 ms pause or the busy-state checks of the
            // automatic path.
            CallInProgressView(
                isRecording = isRecording.value,
                isPlayingAudio = isPlayingAudio.value,
                isLoading = isLoading.value,
                onMicClick = { 
                    if (isRecording.value) stopRecordingAndSend() else startRecording()
                },
                onEndCall = {
                    endCall()
                },
                modifier = Modifier.fillMaxSize()
            )
        } else {
            // Pantalla normal de llamadas
            Column(modifier = Modifier.fillMaxSize()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF075E54)
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Pruebas",
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // A test button that plays a single ring with a completion callback that
                        // does nothing.
                        TextButton(
                            onClick = { playRingtone(1) {} },
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                        ) {
                            Text("Timbre", color = Color.White, fontSize = 14.sp)
                        }
                    }
                }
                
                // weight(1f) lets the list take all the height left between the header and the
                // input bar.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .background(Color(0xFFECE5DD)),
                    state = scrollState,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(messages.value) { message ->
                        MessageBubble(message = message)
                    }
                    // While a reply is pending, a spinner row is added as the last item.
                    // Auto-scroll follows only message count, so this row may stay below the
                    // visible area.
                    if (isLoading.value) {
                        item {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                    strokeWidth = 2.dp
                                )
                                Text("Escribiendo...", color = Color.Gray, fontSize = 12.sp)
                            }
                        }
                    }
                }
                
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding(),
                    color = Color(0xFFF0F0F0)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 6.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Grows to two lines, and never past 80 dp.
                            OutlinedTextField(
                                value = inputText.value,
                                onValueChange = { inputText.value = it },
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(max = 80.dp),
                                textStyle = TextStyle(fontSize = 14.sp),
                                placeholder = { Text("Escribe un mensaje...", fontSize = 14.sp) },
                                singleLine = false,
                                maxLines = 2,
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedContainerColor = Color.White,
                                    unfocusedContainerColor = Color.White
                                )
                            )
                            // Disabled while a reply is pending or a call is running, so two calls
                            // cannot overlap.
                            IconButton(
                                onClick = {
                                    startCall()
                                },
                                modifier = Modifier.size(40.dp),
                                enabled = !isLoading.value && !isCallActive.value
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.Call,
                                    contentDescription = "Llamar",
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                            // Enabled only for non-blank input when no reply is pending. The text
                            // is trimmed before sending, for example "  hola  " becomes "hola".
                            // The field is cleared before the request starts.
                            IconButton(
                                onClick = {
                                    val text = inputText.value.trim()
                                    inputText.value = ""
                                    messages.value = messages.value + Message(text, isUser = true)
                                    isLoading.value = true
                                    scope.launch {
                                        val response = sendMessageToHyperserver(context, systemPrompt, text)
                                        // A null reply becomes an error bubble, and loading is
                                        // cleared in both cases.
                                        messages.value = messages.value + Message(response ?: "Error: sin respuesta", isUser = false)
                                        isLoading.value = false
                                    }
                                },
                                modifier = Modifier.size(40.dp),
                                enabled = !isLoading.value && inputText.value.isNotBlank()
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.Send,
                                    contentDescription = "Enviar",
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun MessageBubble(message: Message) {
    // User messages align to the end and the others to the start, which tells the two apart along
    // with colour.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (message.isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The flattened corner forms a tail toward the sender's side: bottom-end for the user and
        // bottom-start for replies.
        val bubbleShape = RoundedCornerShape(
            topStart = 8.dp,
            topEnd = 8.dp,
            bottomStart = if (message.isUser) 8.dp else 0.dp,
            bottomEnd = if (message.isUser) 0.dp else 8.dp
        )
        
        val backgroundColor = if (message.isUser) Color(0xFFDCF8C6) else Color.White
        val textColor = Color.Black
        
        Surface(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            shape = bubbleShape,
            color = backgroundColor
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(
                    text = message.text,
                    color = textColor,
                    fontSize = 14.sp
                )
                // The message timestamp is shown as 24-hour HH:mm in the device locale. A new
                // formatter is built each time the bubble composes.
                val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
                val timeText = timeFormat.format(Date(message.timestamp))
                Text(
                    text = timeText,
                    color = Color.Gray,
                    fontSize = 10.sp,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
    }
}

/**
 * Runs on the IO dispatcher and returns whatever OllamaRepository.generate yields, or null if it
 * throws.
 */
suspend fun sendMessageToHyperserver(
    context: Context, 
    systemPrompt: String, 
    message: String
): String? = withContext(Dispatchers.IO) {
    try {
        // A non-empty system prompt wraps the message as a dialogue turn. Example: prompt "Eres
        // amable" and message "hola" give "Eres amable\n\nUsuario: hola\n\nAsistente:". An empty
        // prompt sends the raw message.
        val fullPrompt = if (systemPrompt.isNotEmpty()) {
            "$systemPrompt\n\nUsuario: $message\n\nAsistente:"
        } else {
            message
        }
        
        OllamaRepository.generate(context, fullPrompt)
    } catch (e: Exception) {
        Log.e("HAR", "Error enviando mensaje: ${e.message}")
        null
    }
}

fun playAudioFromBase64(context: Context, audioBase64: String, onComplete: () -> Unit) {
    try {
        // DEFAULT decoding accepts input with or without line breaks. Input that is not base64
        // throws, and the catch below calls onComplete.
        val audioBytes = Base64.decode(audioBase64, Base64.DEFAULT)
        // The bytes are written to a temporary file in the cache directory, because the player
        // here is given a file path.
        val tempFile = File.createTempFile("audio_response", ".mp3", context.cacheDir)
        FileOutputStream(tempFile).use { fos ->
            fos.write(audioBytes)
        }
        
        val player = MediaPlayer()
        player.setDataSource(tempFile.absolutePath)
        player.prepare()
        player.setOnCompletionListener {
            player.release()
            try { tempFile.delete() } catch (e: Exception) {}
            onComplete()
        }
        // Returning true stops MediaPlayer from also calling the completion listener, so
        // onComplete runs once per playback.
        player.setOnErrorListener { _, _, _ ->
            player.release()
            try { tempFile.delete() } catch (e: Exception) {}
            onComplete()
            true
        }
        player.start()
    } catch (e: Exception) {
        Log.e("HAR", "Error reproduciendo audio: ${e.message}")
        // Every setup failure still calls onComplete, so a caller waiting on it, such as the call
        // loop, always continues.
        onComplete()
    }
}

fun playAudioFromBase64WithCallback(context: Context, audioBase64: String, onComplete: () -> Unit) {
    // Passes every argument straight through to playAudioFromBase64.
    playAudioFromBase64(context, audioBase64, onComplete)
}

@Composable
fun CallInProgressView(
    isRecording: Boolean,
    isPlayingAudio: Boolean,
    isLoading: Boolean,
    onMicClick: () -> Unit,
    onEndCall: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Stateless view: everything it shows comes from the three flags, and both buttons only
    // forward to the caller's lambdas.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF1E1E1E)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Avatar o imagen de llamada
            Surface(
                modifier = Modifier.size(120.dp),
                shape = CircleShape,
                color = Color(0xFF075E54)
            ) {
                Icon(
                    imageVector = Icons.Filled.Call,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = Color.White
                )
            }
            
            Spacer(modifier = Modifier.height(32.dp))
            
            // Estado de la llamada
            Text(
                text = when {
                    // The when order sets the priority: recording over playback over loading.
                    // Example: with isPlayingAudio and isLoading both true, the title reads
                    // "Escuchando...".
                    isRecording -> "Grabando..."
                    isPlayingAudio -> "Escuchando..."
                    isLoading -> "Procesando..."
                    else -> "Llamada en curso"
                },
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            
            Spacer(modifier = Modifier.height(16.dp))
            
            // Instrucciones
            Text(
                text = when {
                    // Uses the same priority order as the title above, so title and hint always
                    // describe the same phase.
                    isRecording -> "Presiona el micrófono para enviar"
                    isPlayingAudio -> "Escuchando respuesta..."
                    isLoading -> "Enviando audio..."
                    else -> "Presiona el micrófono para hablar"
                },
                color = Color.Gray,
                fontSize = 16.sp
            )
            
            Spacer(modifier = Modifier.height(64.dp))
            
            // Botones de llamada
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Botón de micrófono
                FloatingActionButton(
                    onClick = onMicClick,
                    modifier = Modifier.size(64.dp),
                    containerColor = if (isRecording) Color(0xFFC62828) else Color(0xFF075E54)
                ) {
                    // While recording, the button turns red and shows a close icon, meaning the
                    // next tap stops and sends.
                    Icon(
                        imageVector = if (isRecording) Icons.Filled.Close else Icons.Filled.Call,
                        contentDescription = if (isRecording) "Detener grabación" else "Grabar",
                        modifier = Modifier.size(32.dp),
                        tint = Color.White
                    )
                }
                
                // Botón de colgar teléfono
                FloatingActionButton(
                    onClick = onEndCall,
                    modifier = Modifier.size(64.dp),
                    containerColor = Color(0xFFC62828)
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = "Colgar",
                        modifier = Modifier.size(32.dp),
                        tint = Color.White
                    )
                }
            }
        }
    }
}
