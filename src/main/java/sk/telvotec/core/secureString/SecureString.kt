/*
 * Holds text only as bytes XORed with masks derived from a random key owned by each instance, and
 * recovers the plain text on demand through text. Masking walks the key with keyIndex and wraps at
 * its end. Unmasking always restarts at key index 0, so keyIndex must equal the number of bytes
 * masked since the last reset. setText, remove and removeLast adjust it to keep that match.
 */
package sk.telvotec.core.secureString

import java.security.SecureRandom

class SecureString {
    var data: ByteArray? = null
        private set
    /**
     * Each instance gets its own random key; append and setText mask with it, and text unmasks
     * with the same key.
     */
    var key: ByteArray = generateKey()
        private set
    /**
     * Position in key of the next byte to mask; it wraps to 0 when it reaches key.size.
     */
    private var keyIndex: Int = 0

    fun append(text: String) {
        val bytes = text.toByteArray()

        data = if (data == null) {
            maskBytes(bytes)
        } else {
            data!! + maskBytes(bytes)
        }
    }

    fun generateKey(): ByteArray {
        val random = SecureRandom()
        // nextInt(256) yields 0 to 255, so the key can be empty; maskBytes regenerates it in that
        // case.
        val keyLength = random.nextInt(256)
        val key = StringBuilder()

        for (i in 0 until keyLength) {
            // Values 32 to 127 are single-byte ASCII, so the returned array has exactly keyLength
            // bytes.
            val character = 32 + random.nextInt(96)
            key.append(character.toChar())
        }

        return key.toString().toByteArray()
    }

    // Mixes the number of set bits of the key byte into the mask applied to it
    fun generateMask(value: Int): Int {
        var remaining = value
        var mask = 0

        while (remaining != 0) {
            val bit = (remaining and 1)
            if (bit == 1) {
                mask++
            }
            remaining = (remaining shr 1)
        }

        mask = mask or ((8 - mask) shl 4)
        mask = mask xor ((mask shl 4) or (mask shr 4))

        // Worked example for 65 (0b1000001, two set bits): mask 2, then 2 or 96 = 98, then 98 xor
        // 1574 = 1604, and 65 xor 1604 = 1541, of which toByte keeps 5. The mask depends only on
        // the key byte, so XORing twice restores the input.
        return value xor mask
    }

    /**
     * Decodes the still-masked bytes, not the plain text.
     */
    fun getMaskedText(): String? = data?.toString(Charsets.UTF_8)

    val size: Int get() = if (data == null) 0 else data!!.size

    val text: String? get() = if (data == null) null else unmaskBytes(data!!).toString(Charsets.UTF_8)

    fun maskBytes(bytes: ByteArray): ByteArray {
        var data = byteArrayOf()

        for (byte in bytes) {
            if (key.isEmpty()) {
                key = generateKey()
                keyIndex = 0
            } else if (keyIndex == key.size) {
                keyIndex = 0
            }

            data += (byte.toInt() xor generateMask(key[keyIndex++].toInt())).toByte()
        }

        return data
    }

    fun remove() {
        data = null
        keyIndex = 0
    }

    fun removeLast() {
        if (data == null) {
            return
        } else {
            // A single remaining byte resets everything, just like remove.
            if (data!!.size == 1) {
                data = null
                keyIndex = 0
            } else {
                data = data?.copyOfRange(0, data!!.size - 1)
                // Steps back so the next appended byte reuses the key byte of the removed one.
                keyIndex--
            }
        }
    }

    fun setText(text: String) {
        // Restarting at 0 keeps the new data aligned with unmaskBytes, which always starts at 0.
        keyIndex = 0
        data = maskBytes(text.toByteArray())
    }

    fun unmaskBytes(bytes: ByteArray): ByteArray {
        var data = byteArrayOf()
        var keyIndex = 0

        for (byte in bytes) {
            if (keyIndex == key.size) {
                keyIndex = 0
            }

            data += (byte.toInt() xor generateMask(key[keyIndex++].toInt())).toByte()
        }

        return data
    }
}
