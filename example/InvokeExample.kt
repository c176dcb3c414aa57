// Runs the three operations against the service at ENDPOINT_URL (default http://localhost:8080), doing the
// client runtime's part: sending the serialized request and handing the response to the deserializer.
package example

import aws.sdk.kotlin.services.sagemakerruntime.model.InvokeEndpointAsyncRequest
import aws.sdk.kotlin.services.sagemakerruntime.model.InvokeEndpointRequest
import aws.sdk.kotlin.services.sagemakerruntime.model.ResponseStream
import aws.sdk.kotlin.services.sagemakerruntime.model.SageMakerRuntimeException
import aws.sdk.kotlin.services.sagemakerruntime.serde.InvokeEndpointAsyncOperationDeserializer
import aws.sdk.kotlin.services.sagemakerruntime.serde.InvokeEndpointAsyncOperationSerializer
import aws.sdk.kotlin.services.sagemakerruntime.serde.InvokeEndpointOperationDeserializer
import aws.sdk.kotlin.services.sagemakerruntime.serde.InvokeEndpointOperationSerializer
import aws.sdk.kotlin.services.sagemakerruntime.serde.InvokeEndpointWithResponseStreamOperationDeserializer
import aws.smithy.kotlin.runtime.http.Headers
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.HttpResponse
import aws.smithy.kotlin.runtime.http.HttpStatusCode
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.text.encoding.PercentEncoding
import kotlinx.coroutines.runBlocking
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import kotlin.system.exitProcess

private val baseUrl = System.getenv("ENDPOINT_URL") ?: "http://localhost:8080"

/** Sends the request; the response body stays a stream when [streaming], else it is read whole. */
private fun send(request: HttpRequestBuilder, streaming: Boolean = false): HttpCall {
    // Only a Bytes body is forwarded. Any other body kind, or no body, is sent as zero bytes.
    val body = (request.body as? HttpBody.Bytes)?.bytes ?: ByteArray(0)
    val sent = HttpRequest.newBuilder(URI.create(baseUrl + request.url.path))
        .method(request.method.name, HttpRequest.BodyPublishers.ofByteArray(body))
    request.headers.forEach { name, value -> sent.header(name, value) }
    // A new client is made for each call. The body is always taken as an InputStream so that the
    // streaming branch can pass the open stream on.
    val response = HttpClient.newHttpClient().send(sent.build(), java.net.http.HttpResponse.BodyHandlers.ofInputStream())
    val headers = Headers()
    // Each value is appended on its own, so a header that has several values keeps all of them.
    response.headers().map().forEach { (name, values) -> values.forEach { headers.append(name, it) } }
    val responseBody = if (streaming) {
        HttpBody.Stream(response.body())
    } else {
        // An empty body becomes HttpBody.Empty, so payload is then null and the deserializer
        // receives null rather than an empty array.
        response.body().readBytes().takeIf { it.isNotEmpty() }?.let { HttpBody.fromBytes(it) } ?: HttpBody.Empty
    }
    return HttpCall(HttpResponse(HttpStatusCode(response.statusCode()), headers, responseBody))
}

/**
 * This is the bytes of a Bytes body, and null for Empty or Stream bodies.
 */
private val HttpCall.payload get() = (response.body as? HttpBody.Bytes)?.bytes

/**
 * Exits with status 2. The Nothing return type lets callers use it in expression position, as in
 * the else branch.
 */
private fun usage(): Nothing {
    println("usage: invoke|invoke-async|invoke-stream ENDPOINT [ARG]")
    exitProcess(2)
}

fun main(args: Array<String>): Unit = runBlocking {
    // Exactly two or three arguments are accepted: the operation, the endpoint name, and an
    // optional ARG.
    if (args.size !in 2..3) usage()
    val (operation, endpoint) = args
    // A left-out ARG is an empty one: Maven's exec.args drops an empty argument.
    val arg = args.getOrElse(2) { "" }
    // One context is shared by the serializer and the deserializer of the same call.
    val context = ExecutionContext()
    // Only SageMakerRuntimeException and its subtypes are caught, so transport or parse errors of
    // other types still propagate.
    try {
        when (operation) {
            "invoke" -> {
                val request = InvokeEndpointRequest {
                    endpointName = endpoint
                    body = arg.encodeToByteArray()
                    contentType = "text/plain"
                    accept = "text/plain"
                }
                // The serialized request is sent with its whole body read, and the same bytes are
                // then passed as the payload.
                val call = send(InvokeEndpointOperationSerializer().serialize(context, request))
                val response = InvokeEndpointOperationDeserializer().deserialize(context, call, call.payload)
                // body is never null, because InvokeEndpointResponse requires it at build time.
                println(response.body.decodeToString())
                println("Content-Type: ${response.contentType}")
                println("Invoked variant: ${response.invokedProductionVariant}")
            }
            "invoke-async" -> {
                val request = InvokeEndpointAsyncRequest {
                    endpointName = endpoint
                    inputLocation = arg
                }
                // For this operation, ARG is the input location rather than body bytes.
                val call = send(InvokeEndpointAsyncOperationSerializer().serialize(context, request))
                val response = InvokeEndpointAsyncOperationDeserializer().deserialize(context, call, call.payload)
                println("Inference id: ${response.inferenceId}")
                println("Output location: ${response.outputLocation}")
            }
            "invoke-stream" -> {
                // No serializer stands in the code for this operation, so the request is built here.
                val request = HttpRequestBuilder()
                // The endpoint name is encoded with the label encoding, as a single segment
                // between the two fixed segments.
                request.url.path.encodedSegments {
                    add(PercentEncoding.path.encode("endpoints"))
                    add(PercentEncoding.smithyLabel.encode(endpoint))
                    add(PercentEncoding.path.encode("invocations-response-stream"))
                }
                // The argument is sent as raw bytes, and no content-type header is set.
                request.body = HttpBody.fromBytes(arg.encodeToByteArray())
                // streaming = true keeps the body an open stream, and no payload is passed because
                // the deserializer reads frames from the stream itself.
                val response = InvokeEndpointWithResponseStreamOperationDeserializer().deserialize(context, send(request, streaming = true))
                // A null body prints nothing, and SdkUnknown events are skipped. An exception
                // frame throws during collect, and that exception reaches the catch below if it is
                // a SageMakerRuntimeException.
                response.body?.collect { event ->
                    if (event is ResponseStream.PayloadPart) println(event.value.bytes?.decodeToString())
                }
            }
            else -> usage()
        }
    } catch (e: SageMakerRuntimeException) {
        // Prints the exception's simple class name, such as ModelError, then its message, and
        // exits with status 1.
        println("${e::class.simpleName}: ${e.message}")
        exitProcess(1)
    }
}
