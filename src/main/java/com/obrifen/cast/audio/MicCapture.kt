/*
 * Records mono 16-bit PCM from the voice-communication source on a daemon thread and passes each
 * filled chunk to onPcm. start allocates and starts the recorder before launching the loop, and
 * stop clears the flag, waits for the loop and then releases the recorder.
 */
package com.obrifen.cast.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.concurrent.thread

class MicCapture(
    private val sampleRate: Int,
    private val onPcm: (ByteArray, Int) -> Unit
) {
    private var record: AudioRecord? = null
    @Volatile private var running = false
    private var worker: Thread? = null

    @SuppressLint("MissingPermission")
    fun start() {
        if (running) return
        // The floor is sampleRate/5 bytes, which is 100 ms of 16-bit mono. At 48000 Hz that gives
        // 9600 bytes, and the recorder gets twice that.
        val minBuf = AudioRecord.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        ).coerceAtLeast(sampleRate / 5)
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            minBuf * 2
        )
        // A recorder that failed to initialise is released before throwing, so no native instance
        // is left behind.
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            throw IllegalStateException("Mikrofon acilamadi")
        }
        record = recorder
        running = true
        recorder.startRecording()
        // onPcm receives the same reused array on every call, and only its first n bytes are
        // valid.
        worker = thread(name = "MicCapture", isDaemon = true) {
            val buf = ByteArray(minBuf)
            while (running) {
                val n = recorder.read(buf, 0, buf.size)
                if (n > 0) onPcm(buf, n)
            }
        }
    }

    fun stop() {
        running = false
        // The wait is bounded so that stop cannot hang on a blocked read.
        try { worker?.join(500) } catch (_: Exception) {}
        worker = null
        try { record?.stop(); record?.release() } catch (_: Exception) {}
        record = null
    }
}
