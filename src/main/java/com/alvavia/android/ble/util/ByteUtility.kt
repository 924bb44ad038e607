/*
 * Converts between byte arrays and lowercase hex text, and narrows ints to their low 8 or 16 bits.
 */
package com.alvavia.android.ble.util

class ByteUtility private constructor() {

    companion object {

        private val HEX_IN_BYTE = 2

        fun byteArrayToHexString(a: ByteArray): String {
            val builder = StringBuilder(HEX_IN_BYTE * a.size)
            for (b in a) {
                // Java's formatter treats a negative Byte as unsigned for %x, so [0x0a, -1] gives
                // "0aff".
                builder.append(String.format("%02x", b))
            }
            return builder.toString()
        }

        fun hexStringToByteArray(hex: String): ByteArray {
            val len = hex.length
            val data = ByteArray(len / 2)
            var i = 0
            while (i < len) {
                // Each pair of characters becomes one byte: "ff" gives 15 shl 4 + 15 = 255, stored
                // as -1.
                data[i / 2] = ((Character.digit(hex[i], 16) shl 4) + Character.digit(hex[i + 1], 16)).toByte()
                i += 2
            }
            return data
        }

        private val UNSIGNED_BYTE_MASK = 0xff
        private val UNSIGNED_SHORT_MASK = 0xffff

        fun intToUnsignedByte(value: Int): Byte = (value and UNSIGNED_BYTE_MASK).toByte()

        fun intToUnsignedShort(value: Int): Short = (value and UNSIGNED_SHORT_MASK).toShort()
    }
}
