/*
 * Holds the UI state and session control for a two-way audio link with the Pi over UDP. The init
 * block restores the slider values from shared preferences, wires the UdpClient callbacks, and
 * starts the client, a Wi-Fi loss watcher and a ping loop. Each pong marks the Pi reachable and
 * arms a 7-second timeout. Wi-Fi loss or that timeout pauses the AudioEngine while
 * sessionRequested stays true, and the next pong rebuilds the engine. start() and stop() set or
 * clear that flag, and state changes from callbacks are posted to the main looper.
 */
package de.qualadex.airvox

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.atomic.AtomicInteger

/**
 * Uses the Application for preferences, the connectivity service and the AudioEngine context;
 * onCleared tears down the engine, the client, the network callback and the handler loops.
 */
class AirVoxViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        private const val TAG = "AirVoxVM"
        private const val PREFS = "airvox_prefs"
        private const val KEY_PLAYBACK = "playbackVolume"
        private const val KEY_MIC_GAIN = "micGain"
        private const val KEY_VOX = "piVoxThreshold"
    }

    // --- Public observable state ---
    var isActive by mutableStateOf(false)
        private set
    var wifiConnected by mutableStateOf(false)
        private set
    var piReachable by mutableStateOf(false)
        private set

    var isReceivingRadio by mutableStateOf(false)
        private set
    var isSendingMic by mutableStateOf(false)
        private set

    var pttActive by mutableStateOf(false)
        private set

    /**
     * These defaults are replaced in init by the stored values, with the same defaults when
     * nothing is stored.
     */
    var playbackVolume by mutableStateOf(1.0f)
        private set
    var micGain by mutableStateOf(1.0f)
        private set
    var piVoxThreshold by mutableStateOf(500f)
        private set

    // --- Internal ---
    private val prefs = app.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
    private val connectivityManager: ConnectivityManager by lazy {
        app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    /**
     * Kept so stopWifiMonitoring can unregister it; it stays null if registration threw.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    val udpClient = UdpClient()
    private var audioEngine: AudioEngine? = null
    /**
     * audioRunning says whether an engine exists now, and sessionRequested says whether the user
     * wants one, so a network loss can pause audio without ending the session.
     */
    private var audioRunning = false
    private var sessionRequested = false

    /**
     * Callback-driven changes are posted here so Compose state and the engine are touched on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var pingRunnable: Runnable? = null
    private var piTimeoutRunnable: Runnable? = null
    /**
     * Sequence number for outgoing mic chunks; it is never reset, so numbering continues across
     * engine restarts.
     */
    private val txSeq = AtomicInteger(0)

    init {
        playbackVolume = prefs.getFloat(KEY_PLAYBACK, 1.0f)
        micGain = prefs.getFloat(KEY_MIC_GAIN, 1.0f)
        piVoxThreshold = prefs.getFloat(KEY_VOX, 500f)

        // A pong is the only path that sets piReachable and wifiConnected to true.
        udpClient.onPongReceived = { markPiReachable() }
        udpClient.onRadioStatusChanged = { receiving ->
            mainHandler.post { isReceivingRadio = receiving }
        }

        // Radio audio from Pi → local playback
        udpClient.onRadioAudioReceived = { pcm ->
            audioEngine?.playRadioAudio(pcm)
        }

        // PTT status from Pi → mute/open local mic
        udpClient.onPTTStatusChanged = { active ->
            mainHandler.post {
                // Mic capture follows the Pi's PTT state; isSendingMic is cleared on release
                // because only captured audio sets it.
                pttActive = active
                audioEngine?.setMicEnabled(active)
                if (active) Log.i(TAG, "PTT ON — mic enabled")
                else {
                    Log.i(TAG, "PTT OFF — mic disabled")
                    isSendingMic = false
                }
            }
        }

        udpClient.start()
        startWifiMonitoring()
        // The first ping runs on the next main-loop pass and then repeats every two seconds until
        // onCleared.
        startPingTimer()
    }

    /**
     * A session can start only after a recent pong; Wi-Fi state alone is not enough.
     */
    val canStart: Boolean
        get() = piReachable

    /**
     * Each setter updates state, pushes the value to a running engine, and persists it with
     * apply(); an engine created later reads the stored state in startAudioEngine.
     */
    fun updatePlaybackVolume(value: Float) {
        playbackVolume = value
        audioEngine?.setPlaybackVolume(value)
        prefs.edit().putFloat(KEY_PLAYBACK, value).apply()
    }

    fun updateMicGain(value: Float) {
        micGain = value
        audioEngine?.setMicGain(value)
        prefs.edit().putFloat(KEY_MIC_GAIN, value).apply()
    }

    /**
     * The threshold is applied on the Pi, so it is sent as a command; startAudioEngine sends it
     * again on every engine start.
     */
    fun updatePiVoxThreshold(value: Float) {
        piVoxThreshold = value
        udpClient.sendCommand(AudioConfig.CMD_VOX_THRESHOLD, value)
        prefs.edit().putFloat(KEY_VOX, value).apply()
    }

    override fun onCleared() {
        super.onCleared()
        // stop() clears the session first so a later pong cannot resume audio; removing both
        // runnables ends the ping loop and any pending timeout.
        stop()
        udpClient.stop()
        stopWifiMonitoring()
        pingRunnable?.let { mainHandler.removeCallbacks(it) }
        piTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
    }

    fun start() {
        if (!canStart) return
        sessionRequested = true
        startAudioEngine()
        isActive = true
    }

    fun stop() {
        // With sessionRequested false, markPiReachable no longer resumes audio.
        sessionRequested = false
        stopAudioEngine()
        isActive = false
        isSendingMic = false
        isReceivingRadio = false
    }

    /** Starts or resumes the audio engine and sends the VOX threshold to the Pi */
    private fun startAudioEngine() {
        // Prevents a second engine; each resume builds a new engine and applies the current
        // volume, gain and PTT state before start().
        if (audioRunning) return
        val engine = AudioEngine(getApplication())
        engine.setPlaybackVolume(playbackVolume)
        engine.setMicGain(micGain)
        engine.setMicEnabled(pttActive)
        engine.setOnMicAudioCaptured { samples ->
            udpClient.sendAudio(samples, txSeq.getAndIncrement())
            mainHandler.post { isSendingMic = true }
        }
        engine.start()
        audioEngine = engine
        audioRunning = true
        // Sent again so the Pi has the current threshold after a reconnect.
        udpClient.sendCommand(AudioConfig.CMD_VOX_THRESHOLD, piVoxThreshold)
        Log.i(TAG, "Audio engine started")
    }

    /** Stops audio engine but keeps session requested (for reconnect) */
    private fun stopAudioEngine() {
        // Does nothing when already stopped, so stop() and the loss handlers may both call it.
        if (!audioRunning) return
        audioEngine?.stop()
        audioEngine = null
        audioRunning = false
        Log.i(TAG, "Audio engine stopped")
    }

    private fun startWifiMonitoring() {
        // Removing VALIDATED lets a Wi-Fi network match even when its internet access has not been
        // validated.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            // Only loss is handled here; reachability comes back through pongs.
            override fun onLost(network: Network) {
                mainHandler.post {
                    wifiConnected = false
                    piReachable = false
                    // Pause audio, keep session for reconnect
                    if (sessionRequested && audioRunning) {
                        Log.i(TAG, "WiFi lost — pausing audio, waiting for reconnect")
                        stopAudioEngine()
                        isSendingMic = false
                        isReceivingRadio = false
                    }
                }
            }
        }
        // If registration fails, Wi-Fi loss goes unseen, but the Pi timeout still pauses audio.
        try {
            connectivityManager.registerNetworkCallback(request, cb)
            networkCallback = cb
        } catch (e: Exception) {
            Log.w(TAG, "registerNetworkCallback failed: ${e.message}")
        }
    }

    private fun stopWifiMonitoring() {
        networkCallback?.let {
            try { connectivityManager.unregisterNetworkCallback(it) } catch (e: Exception) { }
        }
        networkCallback = null
    }

    private fun startPingTimer() {
        val r = object : Runnable {
            override fun run() {
                udpClient.sendPing()
                // Reposts itself, so the loop runs until onCleared removes it.
                mainHandler.postDelayed(this, 2000L)
            }
        }
        pingRunnable = r
        mainHandler.post(r)
    }

    private fun markPiReachable() {
        mainHandler.post {
            piReachable = true
            wifiConnected = true

            // Pi came back — resume audio if session was active
            if (sessionRequested && !audioRunning) {
                Log.i(TAG, "Pi reachable again — resuming audio")
                startAudioEngine()
                isActive = true
            }

            // Each pong replaces the previous timeout. For example, after a pong at 0 s, if the
            // pings at 2, 4 and 6 s go unanswered, the timeout fires at 7 s.
            piTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
            val r = Runnable {
                piReachable = false
                // Pi went away — pause audio, keep session
                if (sessionRequested && audioRunning) {
                    Log.i(TAG, "Pi lost — pausing audio, waiting for reconnect")
                    stopAudioEngine()
                    isSendingMic = false
                    isReceivingRadio = false
                }
            }
            piTimeoutRunnable = r
            mainHandler.postDelayed(r, 7000L)
        }
    }
}
