/*
 * Turns scan outcomes into sound: a short tone plus a phrase spoken by the system text-to-speech
 * engine. matched and unmatched beep only while the shared hasVendorScanner flag is false, which
 * PdaScanManager sets when it mounts the vendor scan service; duplicate only speaks. If either
 * engine fails to construct, its field stays null and the related call does nothing.
 */
package cn.obvonex.fabric.core.scan

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.speech.tts.TextToSpeech
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import timber.log.Timber

/**
 * 扫码结果反馈 — 蜂鸣 + 语音读名。
 *
 *  - 蜂鸣 (ToneGenerator): **仅在没有厂商扫枪时**响。PdaScanManager 挂载厂商扫码服务成功后置
 *    [hasVendorScanner]=true → matched/unmatched 的蜂鸣跳过。
 *  - 语音 (Android 系统 TTS): **无论有没有厂商扫枪都播**。
 */
@Singleton
class ScanFeedback @Inject constructor(@ApplicationContext context: Context) {
    private val tone = runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 90) }.getOrNull()
    @Volatile private var ttsReady = false
    private var tts: TextToSpeech? = runCatching {
        // The callback reads tts, so setLanguage takes effect only if the constructor has already
        // returned and assigned the field.
        TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                runCatching { tts?.setLanguage(Locale.CHINESE) }
                ttsReady = true
                Timber.d("ScanFeedback: TTS ready")
            } else Timber.d("ScanFeedback: TTS init failed status=%d", status)
        }
    }.getOrNull()

    /**
     * A blank name falls back to a generic phrase; any text is cut to 20 characters.
     */
    fun matched(name: String) { beepIfNoHardware(); speak(name.ifBlank { "已扫一件" }.take(20)) }
    fun unmatched() { beepIfNoHardware(); speak("未匹配, 请检查") }
    fun duplicate() { speak("已扫过") }

    private fun speak(text: String) {
        if (text.isBlank()) return
        // QUEUE_FLUSH cuts off a phrase still playing, so rapid scans announce only the latest
        // one.
        runCatching { tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "scan") }
    }

    /** 未挂载厂商扫码服务时自己响一声; 已挂载则跳过。 */
    private fun beepIfNoHardware() {
        if (hasVendorScanner) return
        runCatching { tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 120) }
    }

    companion object {
        /**
         * PdaScanManager writes this when it sets up the scanner, and each beep reads it; volatile
         * makes a write from another thread visible here.
         */
        @Volatile var hasVendorScanner = false
    }
}
