package R

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Md5Hasher {
    /**
     * The MessageDigest
     */
    private var digest: MessageDigest? = null

    init {
        try {
            // If MD5 is unavailable, digest stays null and every md5Hex call throws
            // IllegalStateException.
            digest = MessageDigest.getInstance("MD5")
        } catch (e: NoSuchAlgorithmException) {
            AppLog.logErrorTagged(e)
        }

    }

    private fun md5Bytes(string: String): ByteArray {
        val d = digest ?: throw IllegalStateException("no instance")

        synchronized(d) {
            d.reset()
            // Kotlin's toByteArray() encodes as UTF-8.
            d.update(string.toByteArray())
            return d.digest()
        }
    }

    private fun toHex(bs: ByteArray): String {
        val sb = StringBuilder()

        bs.forEach {
            // Adding 0x100 forces three hex digits, and dropping the first keeps zero padding:
            // 0x0A gives "10a", then "0a". Output is 32 lowercase chars.
            val v = (it.toInt() and 0xFF) + 0x100
            val hs = Integer.toString(v, 16).substring(1)
            sb.append(hs)
        }

        return sb.toString()
    }

    /**
     * Directly create the hex representation for the passed string.
     *
     * @param string
     * The String to create the hash-hex for.
     * @return the hash-hex
     */
    fun md5Hex(string: String): String {
        return toHex(md5Bytes(string))
    }

}
