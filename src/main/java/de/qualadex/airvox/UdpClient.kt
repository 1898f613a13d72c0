/*
 * Exchanges UDP datagrams with one peer, whose address can be overridden by the `airvox.pi` system
 * property. Pings, sequence-numbered PCM and float commands go out, and a daemon thread turns
 * incoming pongs, PTT status and audio into callback calls. `start()` binds the local port and
 * launches the receive loop; sends are dropped until then, and `stop()` closes the socket to end
 * the loop. Radio activity is inferred from audio arriving and is cleared by a 500 ms watchdog.
 * All callbacks run on the receive thread.
 */
package de.qualadex.airvox

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

class UdpClient {

    companion object {
        private const val TAG = "UdpClient"

        private const val PI_IP = "192.168.4.1"
        private const val LOCAL_PORT = 5000
        private const val REMOTE_PORT = 5001

        /**
         * 0xAA55AA55 exceeds Int.MAX_VALUE, so the literal is a Long; `toInt()` keeps the same
         * 32-bit pattern for the wire.
         */
        private const val PING        = 0xAA55AA55.toInt()
        private const val PONG        = 0x55AA55AA
    }

    /**
     * This is resolved on the first send, inside `sendRaw`'s try block, so a lookup failure is
     * logged there and retried on the next send.
     */
    private val piInetAddress: InetAddress by lazy {
        InetAddress.getByName(System.getProperty("airvox.pi", PI_IP))
    }
    private var socket: DatagramSocket? = null

    @Volatile private var running = false
    @Volatile private var lastAudioTimestamp = 0L

    /**
     * This is read and written only on the receive thread, which is why it is not volatile.
     */
    private var radioCurrentlyReceiving = false
    private var receiveThread: Thread? = null

    // Callbacks
    var onPTTStatusChanged: ((Boolean) -> Unit)? = null
    var onRadioStatusChanged: ((Boolean) -> Unit)? = null
    var onRadioAudioReceived: ((ByteArray) -> Unit)? = null
    var onPongReceived: (() -> Unit)? = null

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    fun start() {
        // A second call while running returns early and does not rebind the port.
        if (running) return
        try {
            val sock = DatagramSocket(LOCAL_PORT).apply {
                reuseAddress = true
                // The timeout wakes `receive()` at least once a second so the loop can see
                // `running` turn false and run the watchdog. With no traffic, "radio stopped" can
                // arrive up to about 1.5 s after the last audio.
                soTimeout = 1000
            }
            socket = sock
            // This must be true before the thread starts, or the loop would exit immediately.
            running = true
            receiveThread = thread(name = "UdpClient-rx", isDaemon = true) { receiveLoop(sock) }
            Log.i(TAG, "UDP client started on port $LOCAL_PORT")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start UDP client", e)
        }
    }

    fun stop() {
        // This is cleared before closing, so the loop exits instead of treating the close as a
        // receive error.
        running = false
        socket?.close()
        socket = null
        receiveThread = null
    }

    // -------------------------------------------------------------------------
    // Sending
    // -------------------------------------------------------------------------

    fun sendPing() {
        val buf = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN)
            .putInt(PING).array()
        sendRaw(buf)
    }

    fun sendAudio(pcm: ByteArray, seq: Int) {
        // Layout is a 4-byte sequence number followed by the PCM. For example, 640 bytes of PCM
        // make a 644-byte datagram.
        val buf = ByteBuffer.allocate(4 + pcm.size).order(ByteOrder.BIG_ENDIAN)
        buf.putInt(seq)
        buf.put(pcm)
        sendRaw(buf.array())
    }

    fun sendCommand(command: Byte, value: Float) {
        // 9 bytes = 4-byte marker + 1 command byte + 4-byte float.
        val buf = ByteBuffer.allocate(9).order(ByteOrder.BIG_ENDIAN)
        buf.putInt(AudioConfig.MAGIC_COMMAND)
        buf.put(command)
        buf.putFloat(value)
        sendRaw(buf.array())
    }

    private fun sendRaw(bytes: ByteArray) {
        // Before `start()` or after `stop()`, the packet is silently discarded.
        val sock = socket ?: return
        try {
            val pkt = DatagramPacket(bytes, bytes.size, piInetAddress, REMOTE_PORT)
            sock.send(pkt)
        } catch (e: Exception) {
            Log.w(TAG, "send failed: ${e.message}")
        }
    }

    // -------------------------------------------------------------------------
    // Receiving
    // -------------------------------------------------------------------------

    private fun receiveLoop(sock: DatagramSocket) {
        // One buffer is reused for every datagram, and datagrams longer than 4096 bytes are
        // truncated to fit.
        val buffer = ByteArray(4096)
        while (running) {
            try {
                val pkt = DatagramPacket(buffer, buffer.size)
                sock.receive(pkt)
                handlePacket(buffer, pkt.length)
            } catch (_: SocketTimeoutException) {
                // normal — loop to check `running`
            } catch (e: Exception) {
                // stop() closes the socket to unblock receive(); this thread then ends unlogged, even
                // when start() has already opened a new socket for a new thread.
                if (sock.isClosed) break
                Log.w(TAG, "receive error: ${e.message}")
            }

            // Watchdog: if no audio for 500 ms, signal radio stopped
            if (radioCurrentlyReceiving &&
                System.currentTimeMillis() - lastAudioTimestamp > 500
            ) {
                radioCurrentlyReceiving = false
                onRadioStatusChanged?.invoke(false)
            }
        }
    }

    private fun handlePacket(data: ByteArray, length: Int) {
        if (length < 4) return
        val bb = ByteBuffer.wrap(data, 0, length).order(ByteOrder.BIG_ENDIAN)
        val marker = bb.getInt()

        when (marker) {
            PONG   -> onPongReceived?.invoke()
            AudioConfig.MAGIC_PTT_STATUS -> {
                // The fifth byte carries the state; any nonzero value means active.
                if (length >= 5) {
                    val active = data[4] != 0.toByte()
                    onPTTStatusChanged?.invoke(active)
                }
            }
            else -> {
                // Treat as audio; skip the 4-byte header
                if (length > 4) {
                    // The payload is copied out because the shared buffer is overwritten by the
                    // next receive.
                    val pcm = data.copyOfRange(4, length)
                    lastAudioTimestamp = System.currentTimeMillis()
                    // "Receiving" is reported only on the transition, not on every packet.
                    if (!radioCurrentlyReceiving) {
                        radioCurrentlyReceiving = true
                        onRadioStatusChanged?.invoke(true)
                    }
                    onRadioAudioReceived?.invoke(pcm)
                }
            }
        }
    }
}
