// Stands in for the runtime library that this code is built against: decodes the event-stream binary framing.
package aws.smithy.kotlin.runtime.awsprotocol.eventstream

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32

/** One frame: its string headers by name, and its payload. */
class Message(val headers: Map<String, String>, val payload: ByteArray)

sealed class MessageType {
    data class Event(val shapeType: String) : MessageType()
    data class Exception(val shapeType: String) : MessageType()
    data class Error(val errorCode: String, val message: String?) : MessageType()
    data class SdkUnknown(val messageType: String?) : MessageType()
}

fun Message.type(): MessageType = when (val type = headers[":message-type"]) {
    "event" -> MessageType.Event(headers.getValue(":event-type"))
    "exception" -> MessageType.Exception(headers.getValue(":exception-type"))
    "error" -> MessageType.Error(headers.getValue(":error-code"), headers[":error-message"])
    else -> MessageType.SdkUnknown(type)
}

internal fun crc32(bytes: ByteArray, length: Int) = CRC32().apply { update(bytes, 0, length) }.value.toInt()

/**
 * Reads frames until the stream ends. Each frame: total length, headers length and prelude CRC (4 bytes each,
 * big-endian), the headers, the payload, and the CRC of all that comes before it.
 */
fun InputStream.decodeFrames(): Flow<Message> = flow {
    while (true) {
        val prelude = readNBytes(12)
        if (prelude.isEmpty()) break
        check(prelude.size == 12) { "event stream ended inside a frame" }
        val preludeBuffer = ByteBuffer.wrap(prelude)
        val totalLength = preludeBuffer.int
        val headersLength = preludeBuffer.int
        check(preludeBuffer.int == crc32(prelude, 8)) { "event stream prelude CRC mismatch" }
        val frame = prelude + readNBytes(totalLength - 12)
        check(frame.size == totalLength) { "event stream ended inside a frame" }
        check(ByteBuffer.wrap(frame, totalLength - 4, 4).int == crc32(frame, totalLength - 4)) { "event stream message CRC mismatch" }

        val headers = mutableMapOf<String, String>()
        val headerBuffer = ByteBuffer.wrap(frame, 12, headersLength)
        while (headerBuffer.hasRemaining()) {
            val name = ByteArray(headerBuffer.get().toInt() and 0xff).also { headerBuffer.get(it) }.decodeToString()
            val valueType = headerBuffer.get().toInt()
            check(valueType == 7) { "event stream header $name has value type $valueType; only strings (7) are read" }
            headers[name] = ByteArray(headerBuffer.short.toInt() and 0xffff).also { headerBuffer.get(it) }.decodeToString()
        }
        emit(Message(headers, frame.copyOfRange(12 + headersLength, totalLength - 4)))
    }
}
