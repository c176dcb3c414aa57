// Stands in for the remote inference service and the model that an endpoint hosts, so that the three
// operations can run end to end on this machine. Its model upper-cases the text that it is sent.
package standin

import aws.smithy.kotlin.runtime.awsprotocol.eventstream.crc32
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.util.UUID

/** Serves the endpoints named on the command line (default: "demo") on the port in PORT (default 8080). */
fun main(args: Array<String>) {
    val endpoints = args.toSet().ifEmpty { setOf("demo") }
    val port = System.getenv("PORT")?.toInt() ?: 8080
    val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    server.createContext("/endpoints/") { exchange -> exchange.use { serve(it, endpoints) } }
    server.start()
    println("Stand-in inference service on http://localhost:$port, serving ${endpoints.joinToString()}")
}

/** One event-stream frame whose headers are all strings (value type 7). */
fun encodeFrame(headers: Map<String, String>, payload: ByteArray): ByteArray {
    val headerBytes = ByteArrayOutputStream().apply {
        headers.forEach { (name, value) ->
            val nameBytes = name.encodeToByteArray()
            val valueBytes = value.encodeToByteArray()
            write(nameBytes.size)
            write(nameBytes)
            write(7)
            write(valueBytes.size shr 8)
            write(valueBytes.size)
            write(valueBytes)
        }
    }.toByteArray()
    val totalLength = 12 + headerBytes.size + payload.size + 4
    val frame = ByteBuffer.allocate(totalLength).putInt(totalLength).putInt(headerBytes.size)
    frame.putInt(crc32(frame.array(), 8)).put(headerBytes).put(payload)
    return frame.putInt(crc32(frame.array(), totalLength - 4)).array()
}

private fun errorBody(message: String) = JsonObject(mapOf("Message" to JsonPrimitive(message))).toString().encodeToByteArray()

private fun serve(exchange: HttpExchange, endpoints: Set<String>) {
    // "/endpoints/{name}/{operation}", the name label-encoded
    val segments = exchange.requestURI.rawPath.split('/')
    val name = URLDecoder.decode(segments.getOrElse(2) { "" }, Charsets.UTF_8)
    val operation = segments.getOrNull(3)
    // No signature or credential header is read, so unsigned requests are served, whereas the real
    // service rejects them.
    val headers = exchange.requestHeaders
    val text = exchange.requestBody.readBytes().decodeToString().uppercase()
    when {
        name !in endpoints -> sendError(exchange, 400, "ValidationError", "Endpoint $name not found")
        operation == "invocations" ->
            if (text.isEmpty()) {
                sendError(exchange, 424, "ModelError", "The model was sent no text")
            } else {
                send(
                    exchange, 200, text.encodeToByteArray(),
                    "Content-Type" to (headers.getFirst("Accept") ?: headers.getFirst("Content-Type")),
                    "X-Amzn-SageMaker-Custom-Attributes" to headers.getFirst("X-Amzn-SageMaker-Custom-Attributes"),
                    "x-Amzn-Invoked-Production-Variant" to (headers.getFirst("X-Amzn-SageMaker-Target-Variant") ?: "AllTraffic"),
                )
            }
        operation == "async-invocations" -> {
            val input = headers.getFirst("X-Amzn-SageMaker-InputLocation").takeUnless { it.isNullOrEmpty() }
                ?: return sendError(exchange, 400, "ValidationError", "X-Amzn-SageMaker-InputLocation is required")
            val id = headers.getFirst("X-Amzn-SageMaker-Inference-Id") ?: UUID.randomUUID().toString()
            // Output and failure locations are derived from the input location and the inference
            // id, whereas the real service places them under the paths set in the endpoint's async
            // inference configuration.
            val output = "${input.trimEnd('/')}/$id"
            send(
                exchange, 202, JsonObject(mapOf("InferenceId" to JsonPrimitive(id))).toString().encodeToByteArray(),
                "Content-Type" to "application/json",
                "X-Amzn-SageMaker-OutputLocation" to "$output.out",
                "X-Amzn-SageMaker-FailureLocation" to "$output.err",
            )
        }
        operation == "invocations-response-stream" -> {
            exchange.responseHeaders.add("Content-Type", "application/vnd.amazon.eventstream")
            exchange.sendResponseHeaders(200, 0)
            val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (words.isEmpty()) {
                val frameHeaders = mapOf(":message-type" to "exception", ":exception-type" to "ModelStreamError")
                exchange.responseBody.write(encodeFrame(frameHeaders, errorBody("The model was sent no text")))
            }
            for (word in words) {
                val frameHeaders = mapOf(":message-type" to "event", ":event-type" to "PayloadPart")
                exchange.responseBody.write(encodeFrame(frameHeaders, word.encodeToByteArray()))
                exchange.responseBody.flush()
            }
        }
        else -> send(exchange, 404, ByteArray(0))
    }
}

private fun sendError(exchange: HttpExchange, status: Int, code: String, message: String) =
    send(exchange, status, errorBody(message), "X-Amzn-ErrorType" to code, "Content-Type" to "application/json")

private fun send(exchange: HttpExchange, status: Int, body: ByteArray, vararg headers: Pair<String, String?>) {
    headers.forEach { (name, value) -> if (value != null) exchange.responseHeaders.add(name, value) }
    exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) exchange.responseBody.write(body)
}
