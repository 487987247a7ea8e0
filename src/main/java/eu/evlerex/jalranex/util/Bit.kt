package eu.evlerex.jalranex.util

/**
 * The lock protocol's counter step for command blocks.
 */
object Bit {
    /**
     * Rotates the bits of data left by counter places (modulo its bit length, the first bit being
     * the highest bit of byte 0) and returns them as a new array; data stays unchanged. A negative
     * counter rotates right, so bitShift(bitShift(data, n), -n) gives data back: the lock undoes
     * the step with the counter it expects, and a block sent with another counter decodes to
     * garbage.
     */
    fun bitShift(data: ByteArray, counter: Int): ByteArray {
        val bits = data.size * 8
        val shift = Math.floorMod(counter, bits)
        val result = ByteArray(data.size)
        for (i in 0 until bits) {
            val from = (i + shift) % bits
            if ((data[from / 8].toInt() shr (7 - from % 8)) and 1 == 1) {
                result[i / 8] = (result[i / 8].toInt() or (0x80 ushr (i % 8))).toByte()
            }
        }
        return result
    }
}
