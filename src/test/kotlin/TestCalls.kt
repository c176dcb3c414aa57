import aws.smithy.kotlin.runtime.http.Headers
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.HttpResponse
import aws.smithy.kotlin.runtime.http.HttpStatusCode

/** A call whose response has this status, body and headers, as the transport hands it to a deserializer. */
fun call(status: Int, body: ByteArray?, vararg headers: Pair<String, String>) = HttpCall(
    HttpResponse(
        HttpStatusCode(status),
        Headers().apply { headers.forEach { (name, value) -> append(name, value) } },
        if (body == null) HttpBody.Empty else HttpBody.fromBytes(body),
    ),
)
