/*
 * Hashes a string's bytes with SHA-1 and returns the digest as lowercase hex, two characters per
 * byte.
 */
package calletix.www.superfit_android

import java.security.MessageDigest

    fun sha1Hash(input: String): String {
        val HEX_CHARS = "0123456789abcdef"
        val bytes = MessageDigest.getInstance("SHA-1").digest(input.toByteArray())
        val result = StringBuilder(bytes.size * 2)

        bytes.forEach {
            val i = it.toInt()
            // The mask drops the sign extension, so byte 0xAB yields "a" then "b".
            result.append(HEX_CHARS[i shr 4 and 0x0f])
            result.append(HEX_CHARS[i and 0x0f])
        }

        return result.toString()
    }
