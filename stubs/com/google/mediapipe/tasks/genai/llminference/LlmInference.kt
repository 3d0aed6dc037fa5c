// Stand-in for MediaPipe's on-device LLM engine (com.google.mediapipe:tasks-genai), which no
// registry reachable here serves. It keeps only what OnDeviceLLMEngine calls: like the engine it
// refuses a missing or empty model file; having no native engine it generates no text, so
// OnDeviceLLMEngine takes its own fallback reply.
package com.google.mediapipe.tasks.genai.llminference

import android.content.Context
import java.io.File

class LlmInference private constructor() {
    class LlmInferenceOptions private constructor(val modelPath: String) {
        class Builder {
            private var modelPath = ""
            fun setModelPath(path: String) = apply { modelPath = path }
            /**
             * The value is ignored and not kept, whereas in MediaPipe it sets the total number of
             * input and output tokens.
             */
            fun setMaxTokens(maxTokens: Int) = this
            fun build() = LlmInferenceOptions(modelPath)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    fun generateResponse(prompt: String): String = ""

    fun close() {}

    companion object {
        @JvmStatic fun createFromOptions(context: Context, options: LlmInferenceOptions): LlmInference {
            val file = File(options.modelPath)
            require(file.isFile && file.length() > 0L) { "Model file not found or empty: ${options.modelPath}" }
            return LlmInference()
        }
    }
}
