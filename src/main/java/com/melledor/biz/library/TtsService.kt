/*
 * Keeps one engine for the process. speak does nothing before init, and it queues each text after
 * earlier ones, with the text as its utterance id.
 */
package com.melledor.biz.library

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Speaks the terminal's prompts through Android's TextToSpeech; the Application starts it.
 */
class TtsService {
    companion object {
        private var tts: TextToSpeech? = null

        fun init(context: Context) {
            // The language is set only once the engine reports success.
            tts = TextToSpeech(context.applicationContext) { status ->
                if (status == TextToSpeech.SUCCESS) tts?.language = Locale.CHINA
            }
        }

        fun speak(text: String) {
            tts?.speak(text, TextToSpeech.QUEUE_ADD, null, text)
        }
    }
}
