/*
 * Encodes bytes to standard Base64 with '=' padding and decodes it back. Both directions share one
 * 64-character alphabet, so encode output round-trips through decode.
 */
package com.ixranex.nothingnotes.util

/**
 * Minimal RFC 4648 Base64 with no android.util dependency.
 */
object Base64Text {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    fun encode(bytes: ByteArray, length: Int = bytes.size): String {
        // Each group of up to three bytes becomes four characters, e.g. 5 bytes give (5+2)/3*4 =
        // 8.
        val out = StringBuilder(((length + 2) / 3) * 4)
        var i = 0
        while (i < length) {
            val b0 = bytes[i].toInt() and 0xFF
            val b1 = if (i + 1 < length) bytes[i + 1].toInt() and 0xFF else 0
            val b2 = if (i + 2 < length) bytes[i + 2].toInt() and 0xFF else 0
            out.append(ALPHABET[b0 ushr 2])
            out.append(ALPHABET[((b0 and 0x03) shl 4) or (b1 ushr 4)])
            out.append(if (i + 1 < length) ALPHABET[((b1 and 0x0F) shl 2) or (b2 ushr 6)] else '=')
            out.append(if (i + 2 < length) ALPHABET[b2 and 0x3F] else '=')
            i += 3
        }
        return out.toString()
    }

    fun decode(text: String): ByteArray? {
        val clean = text.trimEnd('=')
        // Each character adds 6 bits, and a byte is written whenever 8 are pending. For example, 3
        // characters left after trimming give 3*3/4 = 2 bytes.
        val out = ByteArray(clean.length * 3 / 4)
        var bits = 0
        var value = 0
        var n = 0
        for (ch in clean) {
            val v = ALPHABET.indexOf(ch)
            if (v < 0) return null
            value = (value shl 6) or v
            bits += 6
            if (bits >= 8) {
                bits -= 8
                out[n++] = (value ushr bits).toByte()
            }
        }
        return if (n == out.size) out else out.copyOf(n)
    }
}
