/*
 * Shared constants: the PCM format, one UDP port per direction, packet tag values and command ids.
 */
package de.qualadex.airvox

object AudioConfig {
    const val SAMPLE_RATE = 16000
    const val CHANNELS = 1
    const val CHUNK_SAMPLES = 960          // 60ms
    /**
     * Two bytes per sample, so a 960-sample chunk is 1920 bytes, which is 60 ms at 16000 Hz.
     */
    const val CHUNK_BYTES = CHUNK_SAMPLES * 2

    const val PORT_PI_TO_PHONE = 5000      // Pi → Phone
    const val PORT_PHONE_TO_PI = 5001      // Phone → Pi
    const val PI_ADDRESS = "192.168.4.1"

    const val MAGIC_PING = 0xAA55AA55.toInt()
    const val MAGIC_PONG = 0x55AA55AA
    const val MAGIC_COMMAND = 0xCCCCCCCC.toInt()
    const val MAGIC_PTT_STATUS = 0xDDDDDDDD.toInt()

    const val CMD_OUTPUT_VOLUME: Byte = 1
    const val CMD_INPUT_VOLUME: Byte = 2
    const val CMD_VOX_THRESHOLD: Byte = 3
}
