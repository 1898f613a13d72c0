/*
 * Plays radio PCM through a streaming AudioTrack and captures mic PCM on a daemon thread, passing
 * both through scaled with gains that other threads may change at any time. start builds and
 * starts the track and the recorder, sets running and only then launches the capture thread. stop
 * undoes this in order: it clears running, stops the recorder to unblock read, joins the thread,
 * then releases the recorder and the track. Captured chunks reach onMicAudioCaptured only while
 * micEnabled is true, so recording runs all session long but is forwarded only on demand.
 */
package de.qualadex.airvox

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

/**
 * Plays the radio audio from the Pi and captures the phone's mic: 16 kHz mono 16-bit PCM,
 * little-endian as Android's audio classes take it.
 */
class AudioEngine(context: Context) {

    /**
     * Multiplier for each radio sample; above 1 it can clip, e.g. 1.5 turns -30000 into -32768.
     */
    @Volatile private var playbackVolume = 1.0f
    /**
     * Multiplier for each mic sample, read on the capture thread at every chunk, so a change
     * applies from the next chunk.
     */
    @Volatile private var micGain = 1.0f
    /** Off at start; the view model enables it while the Pi reports PTT pressed. */
    @Volatile private var micEnabled = false
    /**
     * Loop condition of captureLoop; set before the thread starts, otherwise the loop would exit
     * at once.
     */
    @Volatile private var running = false
    /**
     * Null before start and after stop, so playRadioAudio then writes nothing.
     */
    @Volatile private var track: AudioTrack? = null
    private var record: AudioRecord? = null
    private var captureThread: Thread? = null
    private var onMicAudioCaptured: ((ByteArray) -> Unit)? = null

    fun setPlaybackVolume(value: Float) { playbackVolume = value }
    fun setMicGain(value: Float) { micGain = value }
    fun setMicEnabled(enabled: Boolean) { micEnabled = enabled }
    fun setOnMicAudioCaptured(callback: (ByteArray) -> Unit) { onMicAudioCaptured = callback }

    fun start() {
        // Four chunks, or the platform minimum if that is larger, for both the track and the
        // recorder.
        val bufferBytes = AudioConfig.CHUNK_BYTES * 4
        track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
            .setAudioFormat(AudioFormat.Builder()
                .setSampleRate(AudioConfig.SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build())
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(maxOf(bufferBytes, AudioTrack.getMinBufferSize(
                AudioConfig.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)))
            .build()
            .apply { play() }
        val rec = AudioRecord(MediaRecorder.AudioSource.MIC, AudioConfig.SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(bufferBytes, AudioRecord.getMinBufferSize(
                AudioConfig.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)))
        rec.startRecording()
        record = rec
        running = true
        captureThread = thread(name = "AudioEngine-capture", isDaemon = true) { captureLoop(rec) }
    }

    fun stop() {
        running = false
        // stop() makes a blocked read() return, so the capture thread ends before release.
        record?.stop()
        // Waits for the loop to leave read, so release never runs under a read in progress.
        captureThread?.join()
        captureThread = null
        record?.release()
        record = null
        track?.run { stop(); release() }
        track = null
    }

    /**
     * Scales a copy, so the caller's array is untouched; an odd trailing byte is dropped.
     */
    fun playRadioAudio(pcm: ByteArray) {
        val out = scaled(pcm, pcm.size, playbackVolume)
        track?.write(out, 0, out.size)
    }

    private fun captureLoop(rec: AudioRecord) {
        val chunk = ByteArray(AudioConfig.CHUNK_BYTES)
        while (running) {
            // n can be short or negative (an error code), so only n > 0 bytes are scaled and
            // passed on, each time in a fresh array while chunk is reused.
            val n = rec.read(chunk, 0, chunk.size)
            // While the mic is disabled, chunks are dropped.
            if (n > 0 && micEnabled) onMicAudioCaptured?.invoke(scaled(chunk, n, micGain))
        }
    }

    /** Each sample times gain, clipped to 16 bits: the sliders go above 1, where AudioTrack stops. */
    private fun scaled(pcm: ByteArray, length: Int, gain: Float): ByteArray {
        val src = ByteBuffer.wrap(pcm, 0, length).order(ByteOrder.LITTLE_ENDIAN)
        // Rounds down to whole samples: length 5 gives 4 output bytes, and the loop below stops
        // with one byte left.
        val out = ByteBuffer.allocate(length / 2 * 2).order(ByteOrder.LITTLE_ENDIAN)
        while (src.remaining() >= 2) {
            // Float product truncated toward zero, then clipped: gain 2 turns 20000 into 40000,
            // which becomes 32767.
            val sample = (src.short * gain).toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            out.putShort(sample.toShort())
        }
        return out.array()
    }
}
