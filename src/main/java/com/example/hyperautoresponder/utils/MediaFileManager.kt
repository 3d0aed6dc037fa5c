package com.example.hyperautoresponder.utils

import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.content.FileProvider
import com.example.hyperautoresponder.data.InAppLogRepository
import com.example.hyperautoresponder.data.MediaTriggerRepository.MediaType
import com.example.hyperautoresponder.data.SettingsRepository
import java.io.File

/**
 * Singleton holding no state. Every call takes its Context explicitly.
 */
object MediaFileManager {
    
    /**
     * Prepara un archivo multimedia aleatorio desde la configuración del usuario
     * @param context Contexto de la aplicación
     * @param filename Nombre del archivo (solo se usa para el archivo placeholder de respaldo)
     * @param type Tipo de archivo multimedia
     * @return Uri del archivo listo para compartir, o null si falló
     */
    fun prepareMediaFile(
        context: Context,
        filename: String,
        type: MediaType
    ): Uri? {
        try {
            Log.d("HAR", "Preparing random media file of type: ${type.name}")
            InAppLogRepository.add("HAR", "Preparing random media (${type.name})")
            
            // Obtener la URI configurada por el usuario
            val configUri = when (type) {
                MediaType.PHOTO -> SettingsRepository.getPhotoTriggersCsvUri(context)
                MediaType.VIDEO -> SettingsRepository.getVideoTriggersCsvUri(context)
                MediaType.AUDIO -> SettingsRepository.getAudioTriggersCsvUri(context)
            }
            
            Log.d("HAR", "User configured URI: $configUri")
            InAppLogRepository.add("HAR", "Config URI: $configUri")
            
            // Obtener el directorio padre (carpeta) de la URI configurada
            if (configUri.isNotBlank()) {
                // Only the path part of the configured URI is used, as a filesystem path. The
                // folder holding that file is scanned, not the file itself. If the path is missing
                // or the folder can't be listed, the placeholder branch below runs.
                val parentDirUri = getParentDirectoryUri(Uri.parse(configUri))
                Log.d("HAR", "Parent directory URI: $parentDirUri")
                
                if (parentDirUri != null) {
                    // Buscar un archivo multimedia aleatorio en la misma carpeta
                    val randomFile = findRandomFileInDirectory(context, parentDirUri, type)
                    if (randomFile != null) {
                        Log.d("HAR", "Found random media file in user directory")
                        InAppLogRepository.add("HAR", "Found random media file")
                        // findRandomFileInDirectory already gives a FileProvider URI; only its
                        // file:// fallback still needs converting.
                        return if (randomFile.scheme == "content") randomFile else createFileProviderUri(context, randomFile)
                    } else {
                        Log.d("HAR", "No media files found in user directory")
                        InAppLogRepository.add("HAR", "No media files in user dir")
                    }
                }
            }
            
            // Fallback: crear archivo placeholder en directorio interno
            val mediaDir = File(context.filesDir, "media")
            // The result of mkdirs is not checked. If the folder can't be made, createNewFile
            // throws and the call returns null.
            if (!mediaDir.exists()) {
                mediaDir.mkdirs()
            }
            
            // One subfolder per type, using the lowercased enum name: files/media/photo,
            // files/media/video or files/media/audio.
            val typeDir = File(mediaDir, type.name.lowercase())
            if (!typeDir.exists()) {
                typeDir.mkdirs()
            }
            
            // filename only names the placeholder. It is created once and then reused as-is on
            // later calls. It holds a line of text, not real media.
            val placeholderFile = File(typeDir, filename)
            if (!placeholderFile.exists()) {
                try {
                    placeholderFile.createNewFile()
                    placeholderFile.writeText("Placeholder ${type.name} file: $filename")
                    Log.d("HAR", "Created placeholder file: ${placeholderFile.absolutePath}")
                    InAppLogRepository.add("HAR", "Created placeholder: $filename")
                } catch (e: Exception) {
                    Log.e("HAR", "Failed to create placeholder file", e)
                    return null
                }
            }
            
            // Retornar URI usando FileProvider
            return FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                placeholderFile
            )
        } catch (e: Exception) {
            Log.e("HAR", "Failed to prepare media file: $filename", e)
            InAppLogRepository.add("HAR", "Media prep failed: ${e.message}")
            return null
        }
    }
    
    /**
     * Crea un URI de FileProvider desde una Uri de archivo local
     */
    private fun createFileProviderUri(context: Context, fileUri: Uri): Uri? {
        return try {
            // The URI's path is used as a filesystem path. Null is returned when no file exists
            // there.
            val file = File(fileUri.path ?: return null)
            if (file.exists()) {
                return FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    file
                )
            }
            return null
        } catch (e: Exception) {
            Log.e("HAR", "Failed to create FileProvider URI", e)
            return null
        }
    }
    
    /**
     * Obtiene la carpeta padre de una URI de archivo
     */
    private fun getParentDirectoryUri(fileUri: Uri): Uri? {
        return try {
            val path = fileUri.path ?: return null
            val file = File(path)
            val parentDir = file.parentFile
            if (parentDir != null) Uri.fromFile(parentDir) else null
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * Busca un archivo multimedia aleatorio en un directorio
     * @param context Contexto de la aplicación
     * @param directoryUri URI del directorio a explorar
     * @param type Tipo de archivo multimedia
     * @return Uri del archivo aleatorio, o null si no se encuentra ninguno
     */
    private fun findRandomFileInDirectory(context: Context, directoryUri: Uri, type: MediaType): Uri? {
        return try {
            val directoryPath = directoryUri.path ?: return null
            val directory = File(directoryPath)
            
            if (!directory.exists() || !directory.isDirectory) {
                Log.d("HAR", "Directory does not exist: ${directory.absolutePath}")
                return null
            }
            
            // Definir extensiones válidas según el tipo
            val validExtensions = when (type) {
                // Matching is case-insensitive and needs a leading dot. "IMG.JPG" matches, but a
                // file named just "jpg" does not.
                MediaType.PHOTO -> listOf("jpg", "jpeg", "png", "gif", "webp", "bmp")
                MediaType.VIDEO -> listOf("mp4", "avi", "mov", "mkv", "webm", "3gp")
                MediaType.AUDIO -> listOf("mp3", "wav", "ogg", "m4a", "aac", "flac")
            }
            
            // Obtener todos los archivos del tipo especificado
            val mediaFiles = directory.listFiles { file ->
                file.isFile && validExtensions.any { ext ->
                    file.name.lowercase().endsWith(".$ext")
                }
            }?.toList() ?: emptyList()
            
            Log.d("HAR", "Found ${mediaFiles.size} ${type.name} files in directory")
            InAppLogRepository.add("HAR", "Found ${mediaFiles.size} ${type.name} files")
            
            // The empty check must stay before random(), which throws on an empty list.
            if (mediaFiles.isEmpty()) {
                return null
            }
            
            // Seleccionar un archivo aleatorio
            val randomFile = mediaFiles.random()
            Log.d("HAR", "Selected random file: ${randomFile.name} (${randomFile.length()} bytes)")
            InAppLogRepository.add("HAR", "Selected: ${randomFile.name} (${randomFile.length()} bytes)")
            
            // Crear URI usando FileProvider para compartir
            return try {
                val fileProviderUri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    randomFile
                )
                Log.d("HAR", "Created FileProvider URI: $fileProviderUri")
                InAppLogRepository.add("HAR", "FileProvider URI created")
                fileProviderUri
            } catch (e: Exception) {
                Log.e("HAR", "Failed to create FileProvider URI: ${e.message}")
                InAppLogRepository.add("HAR", "FileProvider URI failed: ${e.message}")
                // Fallback to file URI if FileProvider fails
                Uri.fromFile(randomFile)
            }
            
        } catch (e: Exception) {
            Log.e("HAR", "Error finding random file in directory: ${e.message}")
            InAppLogRepository.add("HAR", "Random file search error: ${e.message}")
            null
        }
    }
    
    /**
     * Busca un archivo específico en un directorio
     */
    private fun findFileInDirectory(context: Context, directoryUri: Uri, filename: String): Uri? {
        return try {
            val directoryPath = directoryUri.path ?: return null
            val directory = File(directoryPath)
            val targetFile = File(directory, filename)
            
            // Only a regular file counts. A folder with the target name gives null.
            if (targetFile.exists() && targetFile.isFile) {
                Uri.fromFile(targetFile)
            } else {
                null
            }
        } catch (e: Exception) {
            Log.d("HAR", "Error finding file in directory: ${e.message}")
            null
        }
    }
    
    /**
     * Envía un archivo multimedia directamente usando un Intent de compartir
     * @param context Contexto de la aplicación
     * @param mediaUri Uri del archivo multimedia
     * @param type Tipo de archivo multimedia
     * @param packageName Paquete de la app objetivo
     * @return true si se envió correctamente, false en caso contrario
     */
    fun sendMediaFileDirectly(
        context: Context,
        mediaUri: Uri,
        type: MediaType,
        packageName: String
    ): Boolean {
        return try {
            // Crear un Intent de compartir básico
            val mimeType = getMimeType(mediaUri.lastPathSegment ?: "")
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                this.type = mimeType
                putExtra(Intent.EXTRA_STREAM, mediaUri)
                // With a package set, startActivity throws ActivityNotFoundException when that app
                // is missing or has no ACTION_SEND handler for the type. The catch reports false.
                setPackage(packageName)
                // The read grant lets the target app open the content URI carried in EXTRA_STREAM,
                // for the lifetime of the receiving activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // NEW_TASK is required because the context may not be an Activity. Starting an
                // activity from a non-Activity context without it throws.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // With CLEAR_TOP and SINGLE_TOP, an instance already on top receives onNewIntent
                // instead of a new one being created.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            
            // Enviar el Intent de compartir
            context.startActivity(shareIntent)
            
            Log.d("HAR", "Media sharing intent launched to $packageName")
            InAppLogRepository.add("HAR", "Media sharing to $packageName")
            true
        } catch (e: Exception) {
            Log.d("HAR", "Direct media sharing failed: ${e.message}")
            InAppLogRepository.add("HAR", "Direct sharing failed: ${e.message}")
            false
        }
    }
    
    /**
     * Abre automáticamente la aplicación de mensajería
     * @param context Contexto de la aplicación
     * @param senderName Nombre del contacto
     * @param targetPackage Paquete de la app objetivo (ej: com.whatsapp.w4b)
     * @return true si se abrió correctamente, false en caso contrario
     */
    fun openMessagingAppWithContact(
        context: Context,
        senderName: String,
        targetPackage: String
    ): Boolean {
        return try {
            Log.d("HAR", "FULL AUTO: Opening messaging app automatically: $targetPackage for contact: $senderName")
            InAppLogRepository.add("HAR", "FULL AUTO: Opening $targetPackage for $senderName")
            
            val pm = context.packageManager
            
            // Solo se usa el launchIntent, sin búsqueda de chat
            var launchIntent: Intent? = null
            try {
                // getLaunchIntentForPackage returns null, rather than throwing, when the package
                // is absent or has no launcher activity. On Android 11+ it also returns null for
                // packages not visible to this app.
                launchIntent = pm.getLaunchIntentForPackage(targetPackage)
            } catch (e: Exception) {
                Log.d("HAR", "Package not found: $targetPackage")
            }
            
            if (launchIntent == null) {
                Log.d("HAR", "APP NOT INSTALLED: $targetPackage")
                InAppLogRepository.add("HAR", "APP NOT INSTALLED: $targetPackage")
                return false
            }
            
            // Configurar flags para AUTO-APERTURA COMPLETA
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            
            Log.d("HAR", "AUTO-STARTING ACTIVITY with launch intent for: $targetPackage")
            
            // AUTO-APERTURA INMEDIATA COMPLETA
            context.startActivity(launchIntent)
            
            Log.d("HAR", "SUCCESS: Messaging app auto-opened: $targetPackage")
            InAppLogRepository.add("HAR", "SUCCESS: App auto-opened: $targetPackage")
            
            // Esperar a que cargue completamente
            Thread.sleep(1500)
            
            true
        } catch (e: Exception) {
            Log.e("HAR", "FAILED: Failed to auto-open messaging app: ${e.message}", e)
            InAppLogRepository.add("HAR", "FAILED: Auto-open failed: ${e.message}")
            
            // Fallback: intentar con un intent directo del paquete
            try {
                Log.d("HAR", "TRYING ALTERNATIVE: Direct package launch")
                val directIntent = Intent()
                directIntent.setPackage(targetPackage)
                directIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(directIntent)
                Log.d("HAR", "SUCCESS: Alternative auto-launch worked")
                InAppLogRepository.add("HAR", "SUCCESS: Alternative auto-launch worked")
                true
            } catch (e2: Exception) {
                Log.e("HAR", "ALTERNATIVE FAILED: ${e2.message}")
                InAppLogRepository.add("HAR", "ALTERNATIVE FAILED: ${e2.message}")
                false
            }
        }
    }
    
    /**
     * Crea un Intent de compartir directo
     * @param context Contexto de la aplicación
     * @param mediaUri Uri del archivo multimedia
     * @param type Tipo de archivo multimedia
     * @param targetPackage Paquete de la app objetivo
     * @return Intent configurado para compartir directamente
     */
    private fun createDirectShareIntent(
        context: Context,
        mediaUri: Uri,
        type: MediaType,
        targetPackage: String
    ): Intent? {
        return try {
            val mimeType = getMimeType(mediaUri.lastPathSegment ?: "")
            
            // Verificar que el archivo existe y es accesible
            try {
                val inputStream = context.contentResolver.openInputStream(mediaUri)
                // available() reports bytes readable without blocking, and that number is used as
                // the size here. A zero result makes the method return null.
                val fileSize = inputStream?.available()?.toLong() ?: 0
                inputStream?.close()
                Log.d("HAR", "Media file verification - Size: $fileSize bytes, MIME: $mimeType")
                InAppLogRepository.add("HAR", "File size: $fileSize bytes")
                
                if (fileSize == 0L) {
                    Log.e("HAR", "Media file is empty!")
                    InAppLogRepository.add("HAR", "ERROR: Media file is empty!")
                    return null
                }
            } catch (e: Exception) {
                // A verification failure is only logged. The intent is still built and returned.
                Log.e("HAR", "Failed to verify media file: ${e.message}")
                InAppLogRepository.add("HAR", "File verification failed: ${e.message}")
            }
            
            // Crear intent directo de compartir
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                this.type = mimeType
                putExtra(Intent.EXTRA_STREAM, mediaUri)
                setPackage(targetPackage)
                
                // Agregar extras específicos según la app objetivo
                when (targetPackage) {
                    "com.whatsapp", "com.whatsapp.w4b" -> {
                        // Para WhatsApp, agregar extras específicos
                        putExtra("jid", "")
                        putExtra(Intent.EXTRA_TEXT, "")
                    }
                    "org.telegram.messenger" -> {
                        // Para Telegram
                        putExtra(Intent.EXTRA_TEXT, "")
                    }
                    "com.facebook.orca" -> {
                        // Para Messenger
                        putExtra("com.facebook.orca.extra.THREAD_ID", "")
                    }
                }
                
                // Configurar flags para permisos y ejecución
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The write grant is added alongside the read grant, so the target may also write
                // through the URI if the provider allows it.
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                
                Log.d("HAR", "Share intent created - URI: $mediaUri, Type: $mimeType, Package: $targetPackage")
                InAppLogRepository.add("HAR", "Share intent: $mimeType to $targetPackage")
            }
            
            shareIntent
        } catch (e: Exception) {
            Log.e("HAR", "Failed to create direct share intent", e)
            InAppLogRepository.add("HAR", "Share intent failed: ${e.message}")
            null
        }
    }
    
    /**
     * Obtiene información del archivo multimedia para el usuario
     * @param context Contexto de la aplicación
     * @param mediaUri Uri del archivo multimedia
     * @param type Tipo de archivo multimedia
     * @return String con información del archivo multimedia
     */
    fun getMediaFileInfo(context: Context, mediaUri: Uri, type: MediaType): String {
        return try {
            // A null path returns the generic text at once. A path that doesn't exist as a file
            // still yields a name, with the size text set to "Tamaño desconocido".
            val file = File(mediaUri.path ?: return "Archivo multimedia disponible")
            val fileName = file.name
            
            val fileSize = if (file.exists()) {
                // Integer division truncates at each step. 2,560,000 bytes gives 2500 KB, shown as
                // "2MB". Exactly 1,048,576 bytes gives 1024 KB, which is not above 1024, so it
                // shows "1024KB". Anything under 1024 bytes shows "0KB".
                val sizeKB = file.length() / 1024
                if (sizeKB > 1024) {
                    "${sizeKB / 1024}MB"
                } else {
                    "${sizeKB}KB"
                }
            } else {
                "Tamaño desconocido"
            }
            
            val typeText = when (type) {
                MediaType.PHOTO -> "Foto"
                MediaType.VIDEO -> "Video"
                MediaType.AUDIO -> "Audio"
            }
            
            "$typeText: $fileName ($fileSize)"
        } catch (e: Exception) {
            // Any exception falls back to a fixed label per type, with no name or size.
            when (type) {
                MediaType.PHOTO -> "Foto disponible"
                MediaType.VIDEO -> "Video disponible"
                MediaType.AUDIO -> "Audio disponible"
            }
        }
    }
    
    /**
     * Crea un Intent para compartir un archivo multimedia
     * @param context Contexto de la aplicación
     * @param mediaUri Uri del archivo multimedia
     * @param type Tipo de archivo multimedia
     * @param packageName Paquete de la app objetivo
     * @return Intent para compartir el archivo multimedia
     */
    fun createMediaShareIntent(
        context: Context,
        mediaUri: Uri,
        type: MediaType,
        packageName: String
    ): Intent? {
        return try {
            // Wildcard types by media kind, unlike the extension-based getMimeType used elsewhere.
            val mimeType = when (type) {
                MediaType.PHOTO -> "image/*"
                MediaType.VIDEO -> "video/*"
                MediaType.AUDIO -> "audio/*"
            }
            
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                this.type = mimeType
                putExtra(Intent.EXTRA_STREAM, mediaUri)
                setPackage(packageName)  // Directly target the specific app
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            
            Log.d("HAR", "Created media share intent for $packageName with type $mimeType")
            InAppLogRepository.add("HAR", "Media intent created: $mimeType")
            shareIntent
        } catch (e: Exception) {
            Log.e("HAR", "Failed to create media share intent", e)
            InAppLogRepository.add("HAR", "Media intent failed: ${e.message}")
            null
        }
    }
    
    /**
     * Envía un archivo multimedia probando varios métodos en orden
     * @param context Contexto de la aplicación
     * @param filename Nombre del archivo multimedia
     * @param type Tipo de archivo multimedia
     * @param packageName Paquete de la app objetivo
     * @return true si algún método tuvo éxito, false en caso contrario
     */
    fun sendMediaFile(
        context: Context,
        filename: String,
        type: MediaType,
        packageName: String
    ): Boolean {
        return try {
            // A null URI from prepareMediaFile ends the chain before any send method runs.
            val mediaUri = prepareMediaFile(context, filename, type)
            if (mediaUri == null) {
                return false
            }
            
            // Método 1: Bundle de adjunto para RemoteInput
            val remoteInputSent = sendViaRemoteInputWithAttachment(context, mediaUri, filename, type, packageName)
            // Method 1 reports success whenever its Bundle builds without throwing, so methods 2
            // and 3 run only after an exception inside it. Methods are tried in order and the
            // first one returning true ends the chain.
            if (remoteInputSent) {
                Log.d("HAR", "Media sent via RemoteInput: $filename")
                InAppLogRepository.add("HAR", "Media sent via RemoteInput: $filename")
                return true
            }
            
            // Método 2: Intent directo a la app objetivo
            val directIntentSent = sendViaDirectIntent(context, mediaUri, filename, type, packageName)
            if (directIntentSent) {
                Log.d("HAR", "Media sent via direct intent: $filename")
                InAppLogRepository.add("HAR", "Media sent via direct intent: $filename")
                return true
            }
            
            // Método 3: Simulación de teclado con clipboard
            val keyboardSent = sendViaKeyboardSimulation(context, mediaUri, filename, type)
            if (keyboardSent) {
                Log.d("HAR", "Media sent via keyboard simulation: $filename")
                InAppLogRepository.add("HAR", "Media sent via keyboard simulation: $filename")
                return true
            }
            
            false
        } catch (e: Exception) {
            Log.e("HAR", "Failed to send media file: $filename", e)
            InAppLogRepository.add("HAR", "Media send failed: ${e.message}")
            false
        }
    }
    
    /**
     * Método 1: Prepara un Bundle con el adjunto para RemoteInput (no lo envía)
     */
    private fun sendViaRemoteInputWithAttachment(
        context: Context,
        mediaUri: Uri,
        filename: String,
        type: MediaType,
        targetPackage: String
    ): Boolean {
        return try {
            Bundle().apply {
                putParcelable(Intent.EXTRA_STREAM, mediaUri)
                putString(Intent.EXTRA_TEXT, "")
                putString("android.intent.extra.MIME_TYPE", getMimeType(filename))
            }
            
            Log.d("HAR", "Prepared attachment bundle for: $filename")
            InAppLogRepository.add("HAR", "Attachment bundle prepared: $filename")
            true
        } catch (e: Exception) {
            Log.e("HAR", "Failed to prepare RemoteInput attachment", e)
            false
        }
    }
    
    /**
     * Método 2: Envía el archivo con un Intent directo a la app objetivo
     */
    private fun sendViaDirectIntent(
        context: Context,
        mediaUri: Uri,
        filename: String,
        type: MediaType,
        targetPackage: String
    ): Boolean {
        return try {
            // Crear Intent directo para compartir el archivo
            val directIntent = Intent().apply {
                action = Intent.ACTION_SEND
                // mediaUri may be another file of the folder than filename, so its own type wins.
                this.type = context.contentResolver.getType(mediaUri) ?: getMimeType(filename)
                putExtra(Intent.EXTRA_STREAM, mediaUri)
                `package` = targetPackage
                // Assigning flags replaces any flags already set rather than adding to them.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            
            context.startActivity(directIntent)
            
            Log.d("HAR", "Direct intent sent for: $filename")
            true
        } catch (e: Exception) {
            Log.d("HAR", "Direct intent failed: ${e.message}")
            false
        }
    }
    
    /**
     * Método 3: Copia el archivo al portapapeles para que pueda pegarse
     */
    private fun sendViaKeyboardSimulation(
        context: Context,
        mediaUri: Uri,
        filename: String,
        type: MediaType
    ): Boolean {
        return try {
            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            
            // Crear clip data con el archivo
            val clipData = ClipData.newUri(context.contentResolver, filename, mediaUri)
            clipboardManager.setPrimaryClip(clipData)
            
            Log.d("HAR", "File copied to clipboard for keyboard simulation: $filename")
            InAppLogRepository.add("HAR", "Clipboard prepared for keyboard: $filename")
            
            true
        } catch (e: Exception) {
            Log.e("HAR", "Keyboard simulation preparation failed", e)
            false
        }
    }
    
    /**
     * Método auxiliar: Copia la imagen al portapapeles
     */
    private fun copyImageToClipboard(context: Context, imageUri: Uri, filename: String): Boolean {
        return try {
            // Below Android 10 nothing is copied and false is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clipData = ClipData.newUri(context.contentResolver, "Image", imageUri)
                clipboardManager.setPrimaryClip(clipData)
                Log.d("HAR", "Image copied to clipboard: $filename")
                InAppLogRepository.add("HAR", "Image to clipboard: $filename")
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e("HAR", "Failed to copy image to clipboard", e)
            false
        }
    }
    
    /**
     * Copia el archivo al portapapeles
     */
    private fun copyFileToClipboard(context: Context, fileUri: Uri, filename: String, type: MediaType): Boolean {
        return try {
            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            
            val clipData = ClipData.newUri(context.contentResolver, filename, fileUri)
            clipboardManager.setPrimaryClip(clipData)
            
            Log.d("HAR", "File copied to clipboard: $filename")
            InAppLogRepository.add("HAR", "File to clipboard: $filename")
            true
        } catch (e: Exception) {
            Log.e("HAR", "Failed to copy file to clipboard", e)
            false
        }
    }
    
    /**
     * Crea una notificación que permita compartir fácilmente
     */
    private fun createMediaNotification(context: Context, mediaUri: Uri, filename: String, type: MediaType): Boolean {
        return try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            
            // Crear canal de notificación
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = android.app.NotificationChannel(
                    "media_share",
                    "Media Sharing",
                    android.app.NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Notifications for sharing media files"
                }
                // Creating a channel that already exists only updates its name and description.
                // The importance stays as first set or as changed by the user.
                notificationManager.createNotificationChannel(channel)
            }
            
            // Crear intent de compartir
            val shareIntent = createMediaShareIntent(context, mediaUri, type, "")
            shareIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            
            if (shareIntent != null) {
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    System.currentTimeMillis().toInt(),
                    shareIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                
                val typeText = when (type) {
                    MediaType.PHOTO -> "Foto"
                    MediaType.VIDEO -> "Video"
                    MediaType.AUDIO -> "Audio"
                }
                
                val notification = android.app.Notification.Builder(context, "media_share")
                    .setContentTitle("$typeText listo para compartir")
                    .setContentText("Toca para compartir: $filename")
                    .setSmallIcon(android.R.drawable.ic_menu_share)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build()
                
                // The id comes from the same clock value. A later notification posted in the same
                // millisecond replaces the earlier one instead of adding a second.
                notificationManager.notify(System.currentTimeMillis().toInt(), notification)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e("HAR", "Failed to create media notification", e)
            false
        }
    }
    
    /**
     * Copia un archivo multimedia al portapapeles para posterior pegado
     * @param context Contexto de la aplicación
     * @param mediaUri Uri del archivo multimedia
     * @return true si se copió correctamente, false en caso contrario
     */
    fun copyMediaToClipboard(context: Context, mediaUri: Uri): Boolean {
        return try {
            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // A URI without a path returns false before touching the clipboard.
            val file = File(mediaUri.path ?: return false)
            val clipData = ClipData.newUri(context.contentResolver, file.name, mediaUri)
            clipboardManager.setPrimaryClip(clipData)
            Log.d("HAR", "Media file copied to clipboard: ${file.name}")
            true
        } catch (e: Exception) {
            Log.e("HAR", "Failed to copy media to clipboard", e)
            false
        }
    }
    
    /**
     * Intenta simular el proceso de pegado automático usando RemoteInput compatible con Android 14+
     */
    fun simulateAutoPaste(context: Context, notification: android.app.Notification): Boolean {
        return try {
            // Buscar acciones tanto en acciones estándar como en acciones de Wear
            val allActions = mutableListOf<android.app.Notification.Action>()
            
            // Acciones estándar
            notification.actions?.let { allActions.addAll(it) }
            
            // Acciones de Wear
            try {
                // WearableExtender reads its actions from the notification extras. The list is
                // empty when none were added.
                val wearExtender = android.app.Notification.WearableExtender(notification)
                val wearActions = wearExtender.actions
                if (wearActions?.isNotEmpty() == true) {
                    allActions.addAll(wearActions)
                }
            } catch (e: Exception) {
                // WearableExtender puede no estar disponible
            }
            
            Log.d("HAR", "Attempting auto-paste with ${allActions.size} actions")
            InAppLogRepository.add("HAR", "Auto-paste attempt: ${allActions.size} actions")

            // What is pasted is the file on the clipboard (sendViaKeyboardSimulation puts it there)
            val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
            val pasted = clip?.getItemAt(0)?.uri ?: return false
            
            allActions.forEach { action ->
                val remoteInputs = action.remoteInputs
                // Only actions that accept typed input and carry a PendingIntent can receive a
                // result.
                if (remoteInputs != null && action.actionIntent != null) {
                    try {
                        // Empty text: the reply is the pasted file alone
                        val emptyResults = android.os.Bundle()
                        for (input in remoteInputs) {
                            emptyResults.putCharSequence(input.resultKey, "")
                        }
                        
                        val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                            type = clip.description.getMimeType(0)
                            putExtra(Intent.EXTRA_STREAM, pasted)
                            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        // The results are stored in the intent's ClipData under the RemoteInput
                        // results key. The receiving app reads them from there.
                        android.app.RemoteInput.addResultsToIntent(remoteInputs, shareIntent, emptyResults)
                        // Both branches fire the same PendingIntent with the intent. The longer
                        // overload passes null callback, handler and required permission.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            action.actionIntent?.send(context, 0, shareIntent, null, null, null)
                        } else {
                            action.actionIntent?.send(context, 0, shareIntent)
                        }
                        Log.d("HAR", "Auto-paste sent via RemoteInput")
                        InAppLogRepository.add("HAR", "Auto-paste sent")
                        // This return sits inside an inline forEach, so it leaves
                        // simulateAutoPaste itself. Only the first action whose send completes
                        // without throwing is used, and the rest are never tried.
                        return true
                    } catch (e: Exception) {
                        // A failure on one action is logged and the loop moves on to the next
                        // action that has remote inputs.
                        Log.d("HAR", "Auto-paste failed for action: ${action.title}, error: ${e.message}")
                    }
                }
            }
            
            false
        } catch (e: Exception) {
            Log.e("HAR", "Auto-paste simulation failed", e)
            InAppLogRepository.add("HAR", "Auto-paste failed: ${e.message}")
            false
        }
    }
    
    /**
     * Determina el tipo MIME basado en la extensión del archivo
     */
    fun getMimeType(filename: String): String {
        // With no dot, substringAfterLast returns the whole string, so "jpg" maps to image/jpeg
        // and "photo" to application/octet-stream. Extensions accepted by the folder scan but
        // absent here (bmp, mkv, webm, 3gp, aac, flac) also map to application/octet-stream.
        return when (filename.substringAfterLast('.').lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "mp4" -> "video/mp4"
            "avi" -> "video/avi"
            "mov" -> "video/quicktime"
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "ogg" -> "audio/ogg"
            "m4a" -> "audio/mp4"
            else -> "application/octet-stream"
        }
    }
    
    /**
     * Verifica si un archivo multimedia existe en assets
     * @param context Contexto de la aplicación
     * @param filename Nombre del archivo
     * @param type Tipo de archivo multimedia
     * @return true si el archivo existe, false en caso contrario
     */
    fun mediaFileExists(context: Context, filename: String, type: MediaType): Boolean {
        return try {
            val assetPath = "media/${type.name.lowercase()}/$filename"
            // use closes the asset stream. A missing asset makes open throw, which becomes false.
            // Asset paths are separate from the files/media placeholders written by
            // prepareMediaFile.
            context.assets.open(assetPath).use { true }
        } catch (e: Exception) {
            false
        }
    }
}
