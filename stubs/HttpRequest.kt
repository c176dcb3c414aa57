// Stands in for the runtime library that this code is built against: the request that a serializer builds.
package aws.smithy.kotlin.runtime.http.request

import aws.smithy.kotlin.runtime.http.Headers
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpMethod

class HttpRequestBuilder {
    var method = HttpMethod.POST
    val url = UrlBuilder()
    val headers = Headers()
    var body: HttpBody = HttpBody.Empty
}

fun HttpRequestBuilder.headers(block: Headers.() -> Unit) = headers.block()

class UrlBuilder {
    val path = PathBuilder()
}

/** The path's segments, each already percent-encoded. */
class PathBuilder {
    private val segments = mutableListOf<String>()

    fun encodedSegments(block: MutableList<String>.() -> Unit) = segments.block()

    override fun toString() = segments.joinToString("/", prefix = "/")
}
