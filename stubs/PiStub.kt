package de.qualadex.airvox

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

/**
 * Stand-in for the Raspberry Pi program, which is a device's server and not rebuilt here. It stands
 * where the app expects the Pi, on 127.0.0.1 (the `airvox.pi` setting): it answers pings with pongs
 * while [answering], keeps the commands and mic audio that arrive, and sends the phone PTT status
 * and radio audio.
 */
class PiStub : AutoCloseable {

    /** A command as it arrived: command byte and value. */
    data class Command(val command: Byte, val value: Float)

    /** Mic audio as it arrived: sequence number and PCM. */
    class MicChunk(val seq: Int, val pcm: ByteArray)

    @Volatile var answering = true
    val commands = LinkedBlockingQueue<Command>()
    val micAudio = LinkedBlockingQueue<MicChunk>()

    private val loopback = InetAddress.getByName("127.0.0.1")
    private val socket = DatagramSocket(AudioConfig.PORT_PHONE_TO_PI, loopback)
    @Volatile private var phone = loopback
    private var radioSeq = 0

    init {
        thread(name = "PiStub", isDaemon = true) { receiveLoop() }
    }

    private fun receiveLoop() {
        val buffer = ByteArray(4096)
        while (true) {
            val pkt = DatagramPacket(buffer, buffer.size)
            try { socket.receive(pkt) } catch (_: IOException) { return }
            phone = pkt.address
            val bb = ByteBuffer.wrap(buffer, 0, pkt.length)
            when {
                pkt.length == 4 && bb.getInt(0) == AudioConfig.MAGIC_PING ->
                    if (answering) send(ByteBuffer.allocate(4).putInt(AudioConfig.MAGIC_PONG).array())
                pkt.length == 9 && bb.getInt(0) == AudioConfig.MAGIC_COMMAND ->
                    commands.add(Command(buffer[4], bb.getFloat(5)))
                pkt.length > 4 -> micAudio.add(MicChunk(bb.getInt(0), buffer.copyOfRange(4, pkt.length)))
            }
        }
    }

    fun sendPtt(pressed: Boolean) {
        send(ByteBuffer.allocate(5).putInt(AudioConfig.MAGIC_PTT_STATUS)
            .put(if (pressed) 1 else 0).array())
    }

    /** Radio audio: a 4-byte header (a running number), then 16-bit PCM. */
    fun sendRadio(pcm: ByteArray) {
        send(ByteBuffer.allocate(4 + pcm.size).putInt(radioSeq++).put(pcm).array())
    }

    private fun send(bytes: ByteArray) {
        socket.send(DatagramPacket(bytes, bytes.size, phone, AudioConfig.PORT_PI_TO_PHONE))
    }

    override fun close() = socket.close()
}
