// Stands in for the runtime library that this code is built against: HTTP calls, responses and bodies.
package aws.smithy.kotlin.runtime.http

import java.io.InputStream
import java.util.TreeMap

enum class HttpMethod { POST }

@JvmInline
value class HttpStatusCode(val value: Int)

fun HttpStatusCode.isSuccess(): Boolean = value in 200..299

/** Header names are matched without regard to case, as HTTP has them. */
class Headers {
    private val values = TreeMap<String, MutableList<String>>(String.CASE_INSENSITIVE_ORDER)

    operator fun get(name: String): String? = values[name]?.first()

    fun append(name: String, value: String) {
        values.getOrPut(name) { mutableListOf() }.add(value)
    }

    fun setMissing(name: String, value: String) {
        if (name !in values) append(name, value)
    }

    fun forEach(action: (String, String) -> Unit) = values.forEach { (name, list) -> list.forEach { action(name, it) } }
}

sealed class HttpBody {
    object Empty : HttpBody()
    class Bytes(val bytes: ByteArray) : HttpBody()
    /** A body that is read as it arrives, such as an event stream. */
    class Stream(val stream: InputStream) : HttpBody()

    companion object {
        fun fromBytes(bytes: ByteArray): HttpBody = Bytes(bytes)
    }
}

/** The body's bytes to be read in order, or null when there is no body. */
fun HttpBody.toSdkByteReadChannel(call: HttpCall): InputStream? = when (this) {
    HttpBody.Empty -> null
    is HttpBody.Bytes -> bytes.inputStream()
    is HttpBody.Stream -> stream
}

data class HttpResponse(val status: HttpStatusCode, val headers: Headers, val body: HttpBody)

data class HttpCall(val response: HttpResponse)
