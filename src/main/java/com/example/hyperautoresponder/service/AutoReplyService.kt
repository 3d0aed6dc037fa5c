package com.example.hyperautoresponder.service

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log

import com.example.hyperautoresponder.data.AILogRepository
import com.example.hyperautoresponder.data.BlockedUsersRepository
import com.example.hyperautoresponder.data.ConversationContextRepository
import com.example.hyperautoresponder.data.ForbiddenWordsRepository
import com.example.hyperautoresponder.data.InAppLogRepository
import com.example.hyperautoresponder.data.MediaTriggerRepository
import com.example.hyperautoresponder.data.OnDeviceLLMEngine
import com.example.hyperautoresponder.data.QARepository
import com.example.hyperautoresponder.data.ServerAuthRepository
import com.example.hyperautoresponder.data.ServerConfig
import com.example.hyperautoresponder.data.SettingsRepository
import com.example.hyperautoresponder.utils.MediaFileManager

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AutoReplyService : NotificationListenerService() {

	/**
	 * These maps belong to the companion, so they outlive a single service instance within the
	 * same process.
	 */
	companion object {
		// Deduplicate rapid duplicate notifications per conversation key (Source+Title+Text)
		// Using ConcurrentHashMap for thread safety in coroutines
		private val lastReplied = ConcurrentHashMap<String, Long>()

		// Also deduplicate by sbn.key to avoid double-processing the same Notification instance
		private val handledKeys = ConcurrentHashMap<String, Long>()
	}

	// Coroutine scope for async operations
	private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

	/**
	 * Each step is guarded on its own so one failure does not skip the rest.
	 */
	private fun tryLoadOptionalResources() {
		// 1) Forbidden words (custom CSV or defaults)
		try { loadForbiddenIfConfigured() } catch (_: Exception) {}

		// 2) Media triggers (custom CSVs or defaults)
		try { loadMediaTriggersIfConfigured() } catch (_: Exception) {}

		// 3) Cleanup old conversation contexts
		try { ConversationContextRepository.cleanupOldContext(applicationContext, 24L) } catch (_: Exception) {}
	}

	/**
	 * A configured CSV wins. Defaults load only when no URI is set or the CSV load throws, so a
	 * CSV that yields 0 words still skips the defaults.
	 */
	private fun loadForbiddenIfConfigured() {
		val uriStr = SettingsRepository.getForbiddenCsvUri(applicationContext)
		if (uriStr.isNotBlank()) {
			try {
				val uri = Uri.parse(uriStr)
				val cnt = ForbiddenWordsRepository.loadFromCsv(contentResolver, uri)
				InAppLogRepository.add("HAR", "Forbidden CSV loaded: $cnt words")
				return
			} catch (e: Exception) {
				InAppLogRepository.add("HAR", "Forbidden CSV load error: ${e.message}")
			}
		}
		// Fallback to defaults
		try {
			val cnt = ForbiddenWordsRepository.loadDefault(applicationContext)
			if (cnt > 0) InAppLogRepository.add("HAR", "Forbidden defaults loaded: $cnt words")
		} catch (_: Exception) {}
	}

	private fun loadMediaTriggersIfConfigured() {
		// A custom CSV wins for its type. Defaults load only when no URI is set or the CSV load
		// throws.
		fun loadOne(type: com.example.hyperautoresponder.data.MediaTriggerRepository.MediaType, uriStr: String) {
			if (uriStr.isNotBlank()) {
				try {
					val uri = Uri.parse(uriStr)
					val cnt = com.example.hyperautoresponder.data.MediaTriggerRepository.loadFromCsv(contentResolver, uri, type)
					InAppLogRepository.add("HAR", "Media triggers loaded (${type.name}): $cnt")
					return
				} catch (e: Exception) {
					InAppLogRepository.add("HAR", "Media triggers load error (${type.name}): ${e.message}")
				}
			}
			// fallback defaults
			try {
				val cnt = com.example.hyperautoresponder.data.MediaTriggerRepository.loadDefault(applicationContext, type)
				if (cnt > 0) InAppLogRepository.add("HAR", "Media default triggers loaded (${type.name}): $cnt")
			} catch (_: Exception) {}
		}

		loadOne(com.example.hyperautoresponder.data.MediaTriggerRepository.MediaType.AUDIO, com.example.hyperautoresponder.data.SettingsRepository.getAudioTriggersCsvUri(applicationContext))
		loadOne(com.example.hyperautoresponder.data.MediaTriggerRepository.MediaType.PHOTO, com.example.hyperautoresponder.data.SettingsRepository.getPhotoTriggersCsvUri(applicationContext))
		loadOne(com.example.hyperautoresponder.data.MediaTriggerRepository.MediaType.VIDEO, com.example.hyperautoresponder.data.SettingsRepository.getVideoTriggersCsvUri(applicationContext))
	}

	/**
	 * Unlike the forbidden list, a persisted CSV that loads 0 pairs falls back to the default
	 * load, as a failure does.
	 */
	private fun ensureQALoaded() {
		if (QARepository.isLoaded()) {

			return
		}

		// Try to reload from persisted URI first (for imported CSV files after service restart)
		val csvUriStr = SettingsRepository.getQACsvUri(applicationContext)
		if (csvUriStr.isNotBlank()) {
			try {
				val uri = android.net.Uri.parse(csvUriStr)
				val cnt = com.example.hyperautoresponder.data.QARepository.loadFromCsv(contentResolver, uri, applicationContext)
				if (cnt > 0) {
					InAppLogRepository.add("HAR", "CSV Q/A reloaded from persisted URI: $cnt pairs")
					Log.d("HAR", "CSV Q/A reloaded from URI after service restart: count=$cnt")
					return
				}
			} catch (e: Exception) {
				InAppLogRepository.add("HAR", "CSV reload from URI failed: ${e.message}")
				// Continue to try default CSV
			}
		}

		// Fallback to default CSV or prefs-based cache
		try {
			val cnt = com.example.hyperautoresponder.data.QARepository.loadDefault(applicationContext)
			Log.d("HAR", "CSV Q/A loaded (default/prefs) in service: count=$cnt")
			if (cnt > 0) {
				InAppLogRepository.add("HAR", "CSV Q/A auto-loaded: $cnt pairs")
			}
		} catch (e: Exception) {
			Log.d("HAR", "CSV auto-load failed: ${e.message}")
		}
	}

	/**
	 * Optional resources load before Q/A, and each load handles its own failures.
	 */
	override fun onCreate() {
		super.onCreate()
		Log.d("HAR", "AutoReplyService onCreate")
		InAppLogRepository.add("HAR", "Service created")
		// Try optional resources
		tryLoadOptionalResources()
		// Auto-load CSV on service creation
		ensureQALoaded()
	}

	override fun onListenerConnected() {
		super.onListenerConnected()
		Log.d("HAR", "NotificationListener connected")
		InAppLogRepository.add("HAR", "NotificationListener connected")
		// Ensure CSV is loaded when listener connects
		ensureQALoaded()
	}

	override fun onListenerDisconnected() {
		super.onListenerDisconnected()
		Log.d("HAR", "NotificationListener disconnected \u2014 user may need to re-enable access")
		InAppLogRepository.add("HAR", "NotificationListener disconnected by system")

		// Ask the system to bind the listener again, to stay active
		try {
			requestRebind(android.content.ComponentName(this, AutoReplyService::class.java))
			InAppLogRepository.add("HAR", "Requested rebind of AutoReplyService after disconnection")
		} catch (e: Exception) {
			InAppLogRepository.add("HAR", "Failed to restart AutoReplyService: ${e.message}")
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		// Cancelling the scope also drops replies still waiting in the response delay.
		serviceScope.cancel()
		InAppLogRepository.add("HAR", "AutoReplyService destroyed, coroutines cancelled")
	}

	override fun onNotificationPosted(sbn: StatusBarNotification?) {
		if (sbn == null) return
		val n = sbn.notification ?: return
		val pkg = sbn.packageName ?: return
		Log.d("HAR", "onNotificationPosted from pkg=$pkg id=${sbn.id}")
		InAppLogRepository.add("HAR", "onNotificationPosted pkg=$pkg id=${sbn.id}")
		// The enabled checks run before any debounce state is touched, so notifications from
		// disabled apps leave no map entries.
		if (!SettingsRepository.isGlobalEnabled(applicationContext)) return
		if (!isSupportedAndEnabled(pkg)) return

		// Ignore ongoing notifications and group summaries
		if (sbn.isOngoing) return
		// Group summaries are skipped so a summary is not processed on top of its child
		// notifications.
		if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return

		// Session-level dedupe by sbn.key
		val notifKey = sbn.key
		val now = System.currentTimeMillis()
		// One window in ms, shared by both maps and never under 5 s. A setting of 2 gives 5000 ms
		// and 12 gives 12000 ms.
		val windowMs = (SettingsRepository.getDebounceSeconds(applicationContext).coerceAtLeast(5)) * 1000L
		val lastHandled = handledKeys[notifKey]
		// This drops a repost of the same sbn.key before text extraction. The key is only stamped
		// after the conversation check below passes.
		if (lastHandled != null && now - lastHandled < windowMs) {
			Log.d("HAR", "Debounce hit for notifKey=$notifKey")
			InAppLogRepository.add("HAR", "Debounce hit for notifKey=$notifKey")
			return
		}

		val msgText = extractMessageText(n) ?: run {
			Log.d("HAR", "No message text extracted")
			InAppLogRepository.add("HAR", "No message text extracted")
			return
		}
		Log.d("HAR", "Extracted message: ${msgText.take(80)}")
		InAppLogRepository.add("HAR", "Message: ${msgText.take(80)}")

		// Build conversation key: conversation title first, else sender/title + text snippet
		val extras = n.extras
		val convTitle = extras?.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.toString().orEmpty()
		val sender = extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
			?: extras?.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString().orEmpty()
		val msgSnippet = msgText.take(64)
		// With a conversation title, every message in that conversation shares one key, so any new
		// message inside the window is suppressed. Without a title, the key holds the first 64
		// chars of text, so only repeats of the same text from the same sender are suppressed.
		val convKey = if (convTitle.isNotBlank()) "$pkg|$convTitle" else "$pkg|$sender|$msgSnippet"

		// Extract user ID from sender/conversation title for context lookup
		val userId = if (convTitle.isNotBlank()) convTitle else sender

		// In-memory debounce by conversation key
		val last = lastReplied[convKey]
		if (last != null && now - last < windowMs) {
			Log.d("HAR", "Debounced for key=$convKey")
			return
		}
		// Both maps are stamped before the async work starts, so a repost that arrives while a
		// reply is still being generated hits the debounce. Successful sends restamp them later.
		handledKeys[notifKey] = now
		lastReplied[convKey] = now
		// Pruned here, so old entries go whichever path the reply takes
		cleanupDebounce(now, windowMs)

		// Launch async reply logic in background to avoid blocking service
		serviceScope.launch(Dispatchers.IO) {
			// pkg is passed both as the package and as the app name used for context storage.
			processAndReply(n, notifKey, pkg, pkg, userId, msgText, convKey, now, windowMs)
		}
	}

	/**
	 * Process the incoming notification and send an auto-reply asynchronously.
	 * Heavy operations (CSV lookup, server/Ollama calls) happen in IO thread.
	 */
	private suspend fun processAndReply(
		n: Notification,
		notifKey: String,
		pkg: String,
		app: String,
		userId: String,
		msgText: String,
		convKey: String,
		now: Long,
		windowMs: Long
	) {
		// Global enabled check already done. Per-app enabled check already done.

		// 1) Forbidden words check — if forbidden, send one random forbidden reply and stop
		try {
			// Loads the list lazily if the load in onCreate left it empty.
			if (!ForbiddenWordsRepository.isLoaded()) loadForbiddenIfConfigured()
			// A blocked user gets no reply at all, so the forbidden reply is skipped for them too.
			if (ForbiddenWordsRepository.matches(msgText) && !BlockedUsersRepository.isUserBlocked(applicationContext, userId)) {
				val reply = ForbiddenWordsRepository.randomReply()
				Log.d("HAR", "Forbidden word detected. Sending random reply")
				InAppLogRepository.add("HAR", "Forbidden match -> random reply")
				// The forbidden branch returns whether or not the send succeeds, so the CSV and AI
				// paths never see this message. Only the reply is written to context, because the
				// incoming message is saved further down.
				val sent = sendQuickReply(n, reply)
				if (sent) {
					// Save to conversation context
					ConversationContextRepository.addMessage(applicationContext, app, userId, reply, false)
					AILogRepository.addLog(applicationContext, msgText, reply, "Forbidden Words")
					lastReplied[convKey] = now
					handledKeys[notifKey] = now
					InAppLogRepository.add("HAR", "Forbidden reply sent")
				}
				return
			}
		} catch (e: Exception) {
			Log.d("HAR", "Forbidden check error: ${e.message}")
		}

		// Ensure CSV is loaded if available (so bundled/custom CSV is used as first priority)
		ensureQALoaded()

		// Check if user is blocked from receiving responses
		if (BlockedUsersRepository.isUserBlocked(applicationContext, userId)) {
			Log.d("HAR", "User $userId is blocked, skipping response")
			InAppLogRepository.add("HAR", "User $userId is blocked")
			return
		}

		// Start timing for delay application (includes AI processing time)
		val startTime = System.currentTimeMillis()

		// Save incoming message to conversation context
		ConversationContextRepository.addMessage(applicationContext, app, userId, msgText, true)

		// First precedence: Try CSV Q/A if loaded on this device
		// CSV stays on the phone and is used before invoking any server/remote
		val (bestAns, bestScore) = QARepository.findBestMatch(msgText)
		// The start time was taken before context saving and matching, so that work counts toward
		// the response delay.
		val threshold = QARepository.similarityThreshold
		val bs = String.format(java.util.Locale.US, "%.2f", bestScore)
		val ths = String.format(java.util.Locale.US, "%.2f", threshold)
		Log.d(
			"HAR",
			"CSV bestScore=$bs threshold=$ths ansNull=${bestAns==null}"
		)
		InAppLogRepository.add("HAR", "CSV score=$bs threshold=$ths ansNull=${bestAns==null}")
		// The threshold is inclusive. Once a CSV answer qualifies, the method returns even if
		// sending fails, and server and LLM replies are not tried.
		if (bestAns != null && bestScore >= threshold) {
			Log.d("HAR", "Attempting to send CSV reply: ${bestAns.take(80)}")
			InAppLogRepository.add("HAR", "Sending CSV reply\u2026")
			applyConfiguredDelay(startTime)
			val sent = sendQuickReply(n, bestAns)
			if (sent) {
				// Save AI response to conversation context
				ConversationContextRepository.addMessage(applicationContext, app, userId, bestAns, false)
				AILogRepository.addLog(applicationContext, msgText, bestAns, "CSV")
				// Update debounces on success
				lastReplied[convKey] = now
				handledKeys[notifKey] = now
				Log.d("HAR", "CSV reply sent for key=$convKey")
				InAppLogRepository.add("HAR", "CSV reply sent")
			}
			return
		} else {
			// Log why CSV was not used
			val why = when {
				bestAns == null -> "no match"
				else -> "score $bs < threshold $ths"
			}
			Log.d("HAR", "CSV not used: $why")
			InAppLogRepository.add("HAR", "CSV not used: $why")
		}

		// Media triggers (audio > photo > video) answer next, before server and AI replies
		val media = MediaTriggerRepository.findMatch(msgText)
		val mediaUri = media?.let { MediaFileManager.prepareMediaFile(applicationContext, it.filename, it.type) }
		if (media != null && mediaUri != null) {
			Log.d("HAR", "Media trigger '${media.trigger}' -> ${media.filename}")
			InAppLogRepository.add("HAR", "Sending media reply (${media.type.name})\u2026")
			applyConfiguredDelay(startTime)
			if (sendQuickReplyWithMedia(n, mediaUri, media.type, media.filename)) {
				AILogRepository.addLog(applicationContext, msgText, media.filename, "Media ${media.type.name}")
				lastReplied[convKey] = now
				handledKeys[notifKey] = now
				Log.d("HAR", "Media reply sent for key=$convKey")
				InAppLogRepository.add("HAR", "Media reply sent")
			}
			return
		}

		// Try server influencer chat if logged in and server influencers mode is enabled
		if (ServerAuthRepository.isLoggedIn(applicationContext) && ServerConfig.isUsingServerInfluencers(applicationContext)) {
			Log.d("HAR", "Trying server influencers...")
			InAppLogRepository.add("HAR", "Trying server influencers...")
			try {
				val influencers = ServerAuthRepository.getInfluencers(applicationContext)
				if (influencers.isNotEmpty()) {
					val influencer = influencers.first() // Use first influencer
					val influencerReply = ServerAuthRepository.chatWithInfluencer(applicationContext, influencer.id, msgText)
					// Blank replies or ones prefixed "Error:" count as failures and fall through
					// to on-device or remote generation. Only the first influencer is ever used.
					if (influencerReply.isNotBlank() && !influencerReply.startsWith("Error:")) {
						applyConfiguredDelay(startTime)
						val sent = sendQuickReply(n, influencerReply)
						if (sent) {
							// Save server influencer response to conversation context
							ConversationContextRepository.addMessage(applicationContext, app, userId, influencerReply, false)
							AILogRepository.addLog(applicationContext, msgText, influencerReply, "Server Influencer")
							// This path stamps the maps with the send time, not the arrival time,
							// so the window restarts from the reply.
							val t = System.currentTimeMillis()
							lastReplied[convKey] = t
							handledKeys[notifKey] = t
							Log.d("HAR", "Server influencer reply sent for key=$convKey")
							InAppLogRepository.add("HAR", "Server influencer reply sent")
						}
						return
					}
				}
			} catch (e: Exception) {
				Log.d("HAR", "Server influencer error: ${e.message}")
				InAppLogRepository.add("HAR", "Server influencer error: ${e.message}")
			}
		}

		// Fallback: On-Device inference or remote Ollama/LLM
		tryOllamaReply(n, notifKey, app, userId, msgText, convKey, startTime)
	}

	/**
	 * Apply configured response delay from user settings.
	 * This creates a natural conversation feel by delaying responses.
	 */
	private suspend fun applyConfiguredDelay(startTime: Long) {
		// The delay is clamped to 0..120 s and measured from startTime. With a 10 s setting and 3
		// s of generation it waits 7 s. If generation took 12 s, it does not wait.
		val delaySeconds = SettingsRepository.getResponseDelaySeconds(applicationContext).coerceIn(0, 120)
		if (delaySeconds <= 0) return

		val targetDelayMs = delaySeconds * 1000L
		val elapsedMs = System.currentTimeMillis() - startTime
		val remainingDelayMs = targetDelayMs - elapsedMs

		if (remainingDelayMs > 0) {
			Log.d("HAR", "Applying response delay: waiting ${remainingDelayMs}ms (total delay: ${delaySeconds}s)")
			InAppLogRepository.add("HAR", "Esperando ${remainingDelayMs/1000}s para retardo de respuesta natural\u2026")
			delay(remainingDelayMs)
		}
	}

	/**
	 * Try to get a reply from Ollama/LLM and send it.
	 * Heavy network operations run in IO dispatcher to avoid blocking.
	 */
	private suspend fun tryOllamaReply(
		n: Notification,
		notifKey: String,
		pkg: String,
		userId: String,
		msgText: String,
		convKey: String,
		startTime: Long
	) {
		// Get conversation context for better AI responses
		val contextPrompt = ConversationContextRepository.buildContextPrompt(applicationContext, pkg, userId, msgText)

		// Try On-Device inference first if enabled
		if (SettingsRepository.isOnDeviceEnabled(applicationContext)) {
			Log.d("HAR", "Ejecutando IA On-Device 100% aut\u00f3noma dentro de HyperAutoResponder...")
			InAppLogRepository.add("HAR", "Ejecutando motor IA On-Device en la app...")

			// Catching Throwable turns Errors as well as Exceptions into an empty answer, which
			// falls through to the remote path.
			val onDeviceAns = try {
				// On-device generation gets only the raw message. The context prompt goes only to
				// the remote fallback.
				OnDeviceLLMEngine.generate(applicationContext, msgText)
			} catch (t: Throwable) {
				Log.e("HAR", "Error en OnDeviceLLMEngine: ${t.message}", t)
				InAppLogRepository.add("HAR", "Error On-Device: ${t.message}")
				""
			}

			// A blank on-device answer is not sent and falls through to the remote path.
			if (onDeviceAns.isNotBlank()) {
				applyConfiguredDelay(startTime)
				val sent = sendQuickReply(n, onDeviceAns)
				if (sent) {
					ConversationContextRepository.addMessage(applicationContext, pkg, userId, onDeviceAns, false)
					AILogRepository.addLog(applicationContext, msgText, onDeviceAns, "IA On-Device (In-App)")
					val t = System.currentTimeMillis()
					lastReplied[convKey] = t
					handledKeys[notifKey] = t
					Log.d("HAR", "Respuesta On-Device enviada para key=$convKey")
					InAppLogRepository.add("HAR", "Respuesta On-Device enviada")
				}
				return
			}
		}

		Log.d("HAR", "Procesando con motor Ollama/Gemini fallback...")
		InAppLogRepository.add("HAR", "Iniciando fallback Ollama/Gemini...")

		val answer = withContext(Dispatchers.IO) {
			com.example.hyperautoresponder.data.OllamaRepository.generate(applicationContext, contextPrompt)
		}
		// Nothing is sent. The arrival-time stamps from onNotificationPosted stay in place.
		if (answer.isNullOrBlank()) {
			Log.d("HAR", "LLM returned empty/null")
			InAppLogRepository.add("HAR", "LLM returned empty/null")
			return
		}
		// Append to OllamaServer logs
		try { com.example.hyperautoresponder.data.OllamaLogRepository.add(msgText, answer) } catch (_: Exception) {}

		// Apply configured delay before sending response
		applyConfiguredDelay(startTime)
		val sent = sendQuickReply(n, answer)
		if (sent) {
			// Save AI response to conversation context
			ConversationContextRepository.addMessage(applicationContext, pkg, userId, answer, false)
			AILogRepository.addLog(applicationContext, msgText, answer, "IA Local OllamaServer")
			val t = System.currentTimeMillis()
			lastReplied[convKey] = t
			handledKeys[notifKey] = t
			Log.d("HAR", "OllamaServer reply sent for key=$convKey")
			InAppLogRepository.add("HAR", "OllamaServer reply sent")
		}
	}

	/**
	 * The maps are pruned only once they exceed 500 and 1000 entries. Entries older than the
	 * window are then removed, and recent ones stay.
	 */
	private fun cleanupDebounce(now: Long, windowMs: Long) {
		// Remove old conversation debounce entries
		if (lastReplied.size > 500) {
			val it = lastReplied.entries.iterator()
			while (it.hasNext()) {
				val e = it.next()
				if (now - e.value > windowMs) it.remove()
			}
		}
		// Remove old notifKey debounce entries
		if (handledKeys.size > 1000) {
			val it = handledKeys.entries.iterator()
			while (it.hasNext()) {
				val e = it.next()
				if (now - e.value > windowMs) it.remove()
			}
		}
	}

	private fun isSupportedAndEnabled(pkg: String): Boolean = when (pkg) {
		"com.whatsapp" -> SettingsRepository.isWhatsAppEnabled(applicationContext)
		"com.whatsapp.w4b" -> SettingsRepository.isWhatsAppBusinessEnabled(applicationContext)
		"com.facebook.orca" -> SettingsRepository.isMessengerEnabled(applicationContext)
		"org.telegram.messenger" -> SettingsRepository.isTelegramEnabled(applicationContext)
		else -> false
	}

	private fun extractMessageText(notification: Notification): String? {
		val extras = notification.extras
		// 1) Standard: EXTRA_TEXT
		val text = (extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()).orEmpty()
		// The first non-blank source in this order wins, and every result has its sender prefix
		// stripped.
		if (text.isNotBlank()) return cleanSenderPrefix(text)

		// 2) BigText style
		val bigText = (extras?.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()).orEmpty()
		if (bigText.isNotBlank()) return cleanSenderPrefix(bigText)

		// 3) Inbox style lines (last line commonly contains the newest message)
		extras?.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.let { lines ->
			val last = lines.lastOrNull()?.toString()
			if (!last.isNullOrBlank()) return cleanSenderPrefix(last)
		}

		// 4) MessagingStyle. Best-effort parsing of the last message.
		try {
			// Read untyped because the value's shape varies by app. Any failure here falls through
			// to the remaining keys.
			val raw = extras?.get(Notification.EXTRA_MESSAGES)
			if (raw is Array<*>) {
				// Each element may be a Bundle with keys: "text", "time", "sender", etc.
				val last = raw.lastOrNull()
				if (last is Bundle) {
					val t = last.getCharSequence("text")?.toString()
					if (!t.isNullOrBlank()) return cleanSenderPrefix(t)
				}
			}
		} catch (_: Exception) {}

		// 5) Fallbacks for some apps which use custom extras
		// Inspect common fallbacks conservatively to avoid false positives
		val fallbackKeys = listOf(
			Notification.EXTRA_TEXT,
			"text"
		)
		for (k in fallbackKeys) {
			extras?.getCharSequence(k)?.toString()?.let { if (it.isNotBlank()) return cleanSenderPrefix(it) }
		}

		// Null makes onNotificationPosted drop the notification without stamping either map.
		return null
	}

	/**
	 * Removes a leading sender prefix if present, so we only reply to user's message.
	 * Heuristic: up to 30 chars followed by the first ": " in the string.
	 * Examples:
	 *  - "Juan: Hola, quiero comprar" -> "Hola, quiero comprar"
	 *  - "Maria: 09:31: Precio?" -> keeps after the first prefix only -> "09:31: Precio?"
	 *  - If no clear prefix, returns trimmed original.
	 */
	private fun cleanSenderPrefix(rawIn: String): String {
		val raw = rawIn.trim()
		val idx = raw.indexOf(": ")
		// Accepts ": " at index 1 to 30, so the prefix is 1 to 30 chars. "Juan: Hola" (idx 4)
		// becomes "Hola". A leading ": " (idx 0) or a longer prefix leaves the text whole.
		val cut = if (idx in 1..<31) {
			raw.substring(idx + 2)
		} else raw
		return cut.trim()
	}

	/**
	 * Returns true on the first action that accepts the send. Returns false only when no action
	 * worked on either attempt.
	 */
	private fun sendQuickReply(notification: Notification, replyText: String): Boolean {
		// Gather candidate actions from:
		// 1) Notification.actions (standard)
		// 2) WearableExtender actions
		fun tryOnce(): Boolean {
			val candidates = mutableListOf<Notification.Action>()
			notification.actions?.let { candidates.addAll(it) }
			try {
				val wearActions = Notification.WearableExtender(notification).actions
				if (!wearActions.isNullOrEmpty()) candidates.addAll(wearActions)
			} catch (_: Exception) { }

			Log.d("HAR", "Found ${candidates.size} actions to inspect")
			InAppLogRepository.add("HAR", "Actions found: ${candidates.size}")
			// Standard and wearable actions are both scanned, so one action may appear twice. The
			// first success returns. Every RemoteInput of an action receives the same text.
			for (action in candidates) {
				val remoteInputs = action.remoteInputs ?: continue
				val pi: PendingIntent? = action.actionIntent
				// Actions without RemoteInputs or an intent cannot carry a typed reply.
				if (pi == null) continue
				// Build results bundle
				val results = Bundle()
				for (ri in remoteInputs) {
					results.putCharSequence(ri.resultKey, replyText)
				}
				val intent = Intent()
				// Add results to the Intent
				RemoteInput.addResultsToIntent(remoteInputs, intent, results)
				try {
					if (Build.VERSION.SDK_INT >= 34) {
						pi.send(this@AutoReplyService, 0, intent, null, null, null)
					} else {
						pi.send(this@AutoReplyService, 0, intent)
					}
					Log.d("HAR", "Sent via action: ${action.title}")
					InAppLogRepository.add("HAR", "Sent via action: ${action.title}")
					return true
				} catch (e: Exception) {
					// try next
					InAppLogRepository.add("HAR", "Send failed on action: ${action.title}")
				}
			}
			return false
		}

		// First attempt
		if (tryOnce()) return true

		// Quick retry after a short delay
		Thread.sleep(500)
		Log.d("HAR", "Retrying quick reply after short delay")
		InAppLogRepository.add("HAR", "Retrying quick reply\u2026")
		// The second pass runs 500 ms later on a blocked thread, so a failing send costs at least
		// that long.
		val ok = tryOnce()
		if (!ok) {
			Log.d("HAR", "No suitable action with RemoteInput (after retry)")
			InAppLogRepository.add("HAR", "No suitable action after retry")
		}
		return ok
	}

	private fun sendQuickReplyWithMedia(notification: Notification, mediaUri: android.net.Uri, mediaType: com.example.hyperautoresponder.data.MediaTriggerRepository.MediaType, filename: String): Boolean {
		// Try to send media (image/audio/video) via action intents that accept media
		// The file sent may be another one from the folder than filename, so its own type is used
		val mimeType = contentResolver.getType(mediaUri) ?: com.example.hyperautoresponder.utils.MediaFileManager.getMimeType(filename)
		fun tryOnceWithMedia(): Boolean {
			val candidates = mutableListOf<Notification.Action>()
			notification.actions?.let { candidates.addAll(it) }
			try {
				val wearActions = Notification.WearableExtender(notification).actions
				if (!wearActions.isNullOrEmpty()) candidates.addAll(wearActions)
			} catch (_: Exception) { }

			Log.d("HAR", "Found ${candidates.size} actions for media sending")
			InAppLogRepository.add("HAR", "Media actions found: ${candidates.size}")

			for (action in candidates) {
				val remoteInputs = action.remoteInputs ?: continue
				val pi: PendingIntent = action.actionIntent ?: continue

				try {
					// Create bundle with media URI for RemoteInput
					val results = Bundle()
					for (ri in remoteInputs) {
						// Put media URI as the stream extra
						results.putParcelable(android.content.Intent.EXTRA_STREAM, mediaUri)
						// Also try with MIME type
						results.putString("android.intent.extra.MIME_TYPE", mimeType)
						// Each RemoteInput gets empty text. The stream and MIME extras are
						// rewritten with the same values on each pass.
						results.putCharSequence(ri.resultKey, "") // Empty text, rely on media stream
					}

					val intent = android.content.Intent(android.content.Intent.ACTION_SEND)
					intent.type = mimeType
					intent.putExtra(android.content.Intent.EXTRA_STREAM, mediaUri)
					intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)

					// Add RemoteInput results
					RemoteInput.addResultsToIntent(remoteInputs, intent, results)

					// Send the intent
					if (Build.VERSION.SDK_INT >= 34) {
						pi.send(this@AutoReplyService, 0, intent, null, null, null)
					} else {
						pi.send(this@AutoReplyService, 0, intent)
					}

					Log.d("HAR", "Media sent via RemoteInput: ${filename}")
					InAppLogRepository.add("HAR", "Media sent: ${filename}")
					return true

				} catch (e: Exception) {
					Log.d("HAR", "RemoteInput media failed: ${e.message}")
					// Try alternative approach: file path as text
					try {
						// Only the path part of mediaUri is used, so a content URI loses its
						// scheme and authority.
						val filePathText = "file://${mediaUri.path}"
						val results = Bundle()
						for (ri in remoteInputs) {
							results.putCharSequence(ri.resultKey, filePathText)
						}
						val intent = Intent()
						RemoteInput.addResultsToIntent(remoteInputs, intent, results)

						if (Build.VERSION.SDK_INT >= 34) {
							pi.send(this@AutoReplyService, 0, intent, null, null, null)
						} else {
							pi.send(this@AutoReplyService, 0, intent)
						}

						Log.d("HAR", "File path sent: $filePathText")
						InAppLogRepository.add("HAR", "File path sent: $filePathText")
						return true
					} catch (e2: Exception) {
						Log.d("HAR", "File path sending failed: ${e2.message}")
					}
				}
			}
			return false
		}

		// First attempt
		if (tryOnceWithMedia()) return true

		// Short delay and retry
		Thread.sleep(500)
		Log.d("HAR", "Retrying media send after delay")
		InAppLogRepository.add("HAR", "Retrying media send...")
		val ok = tryOnceWithMedia()
		if (!ok) {
			InAppLogRepository.add("HAR", "Media attachment failed")
		}
		return ok
	}
}
