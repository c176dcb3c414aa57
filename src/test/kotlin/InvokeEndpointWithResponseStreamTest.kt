/*
 * Tests the streamed invocation's deserializer on bodies built from encoded event-stream frames.
 * For a 200 status, a frame-level exception surfaces only from collecting the body with toList,
 * not from deserialize. An error status makes deserialize throw straight away.
 */
import aws.sdk.kotlin.services.sagemakerruntime.model.ModelError
import aws.sdk.kotlin.services.sagemakerruntime.model.ModelStreamError
import aws.sdk.kotlin.services.sagemakerruntime.model.ResponseStream
import aws.sdk.kotlin.services.sagemakerruntime.serde.InvokeEndpointWithResponseStreamOperationDeserializer
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import standin.encodeFrame
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class InvokeEndpointWithResponseStreamTest {
    private val deserializer = InvokeEndpointWithResponseStreamOperationDeserializer()

    /**
     * Builds one frame whose message type is "event", whose event type is the given type, and
     * whose payload is the text's raw bytes.
     */
    private fun event(type: String, payload: String) =
        encodeFrame(mapOf(":message-type" to "event", ":event-type" to type), payload.encodeToByteArray())

    @Test
    fun `streams payload parts in order`() = runBlocking {
        // The concatenated frames form a single body, and the middle frame has an event type the
        // code does not know.
        val body = event("PayloadPart", "HELLO") + event("Unheard", "?") + event("PayloadPart", "WORLD")
        val response = deserializer.deserialize(ExecutionContext(), call(200, body))

        val events = response.body!!.toList()
        val parts = events.filterIsInstance<ResponseStream.PayloadPart>().map { it.value.bytes!!.decodeToString() }
        assertEquals(listOf("HELLO", "WORLD"), parts)
        // The unknown event stays in its place as SdkUnknown instead of being dropped, so it sits
        // at index 1 between the two parts.
        assertEquals(ResponseStream.SdkUnknown, events[1])
    }

    @Test
    fun `an exception frame is thrown while collecting`() = runBlocking {
        val exception = encodeFrame(
            mapOf(":message-type" to "exception", ":exception-type" to "ModelStreamError"),
            """{"Message":"model broke"}""".encodeToByteArray(),
        )
        val response = deserializer.deserialize(ExecutionContext(), call(200, event("PayloadPart", "A") + exception))

        // The PayloadPart before the exception frame does not prevent the failure. Collecting the
        // whole flow throws ModelStreamError, with the message taken from the frame's JSON.
        val error = assertFailsWith<ModelStreamError> { response.body!!.toList() }
        assertEquals("model broke", error.message)
    }

    @Test
    fun `an error response throws by its code`() = runBlocking {
        val payload = """{"Message":"empty"}""".encodeToByteArray()
        val error = assertFailsWith<ModelError> {
            // No payload argument is passed here, and the message "empty" is still read from the
            // response body.
            deserializer.deserialize(ExecutionContext(), call(424, payload, "X-Amzn-ErrorType" to "ModelError"))
        }
        assertEquals("empty", error.message)
    }
}
