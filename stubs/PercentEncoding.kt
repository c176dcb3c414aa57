// Stands in for the runtime library that this code is built against: percent-encoding of URL parts.
package aws.smithy.kotlin.runtime.text.encoding

/** Percent-encodes each UTF-8 byte outside the RFC 3986 unreserved characters and [kept]. */
class PercentEncoding private constructor(private val kept: String) {
    fun encode(decoded: String): String = buildString {
        for (byte in decoded.encodeToByteArray()) {
            val char = (byte.toInt() and 0xff).toChar()
            if (char in UNRESERVED || char in kept) append(char) else append("%%%02X".format(byte.toInt() and 0xff))
        }
    }

    companion object {
        private const val UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~"

        val path = PercentEncoding("/")

        /** A label is one path segment, so '/' is encoded too. */
        val smithyLabel = PercentEncoding("")
    }
}
