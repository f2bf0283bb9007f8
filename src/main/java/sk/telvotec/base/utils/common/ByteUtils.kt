package sk.telvotec.base.utils.common

import timber.log.Timber
import java.math.BigInteger

object ByteUtils {

    /**
     * Log each byte of a byte array as a hexadecimal number formatted as 2 digits and followed by a space.
     * Example output for byte array [-128, 0, 127] is "80 00 7F ".
     */
    fun logByteData(tag: String, data: ByteArray) {
        bytesToHexString(data)?.let {
            Timber.tag(tag).e(it)
        }
    }

    /**
     * Convert a byte array to hexadecimal numbers formatted as 2 digits and each followed by a space.
     * Example: bytesToHexString([-128, 0, 127]) == "80 00 7F ".
     */
    fun bytesToHexString(src: ByteArray): String? {
        // An array of only zero bytes also yields null here, so logByteData logs nothing for it.
        if (isNullOrEmpty(src)) {
            return null
        }

        val stringBuilder = StringBuilder()
        for (b in src) {
            stringBuilder.append(String.format("%02X ", b))
        }
        return stringBuilder.toString()
    }

    fun bytesToInt(bytes: ByteArray): Int {
        // BigInteger reads big-endian two's complement: [0x01, 0x00] gives 256 and [0xFF] gives
        // -1. An empty array throws NumberFormatException.
        return BigInteger(bytes).toInt()
    }

    fun intToBytes(i: Int): ByteArray {
        // Only the low 16 bits are kept, high byte first: 0x1234 gives [0x12, 0x34].
        val result = ByteArray(2)
        result[0] = (i shr 8 and 255).toByte()
        result[1] = (i and 255).toByte()
        return result
    }

    // An array holding only zero bytes also counts as empty.
    fun isNullOrEmpty(bs: ByteArray?): Boolean {
        if (bs == null) {
            return true
        }
        for (b in bs) {
            if (b.toInt() != 0) {
                return false
            }
        }
        return true
    }
}
