/*
 * Checks the asynchronous invocation's serializer and deserializer directly, with no transport.
 * Requests are serialized to a builder, and the test reads back its path and headers. Responses
 * are made with call() and passed in along with the same bytes as payload, which is how the
 * transport hands them over.
 */
import aws.sdk.kotlin.services.sagemakerruntime.model.InvokeEndpointAsyncRequest
import aws.sdk.kotlin.services.sagemakerruntime.model.ValidationError
import aws.sdk.kotlin.services.sagemakerruntime.serde.InvokeEndpointAsyncOperationDeserializer
import aws.sdk.kotlin.services.sagemakerruntime.serde.InvokeEndpointAsyncOperationSerializer
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class InvokeEndpointAsyncTest {
    private val context = ExecutionContext()

    @Test
    fun `serializes the request`() {
        val request = InvokeEndpointAsyncRequest {
            endpointName = "demo"
            inputLocation = "store://inputs/request.json"
            invocationTimeoutSeconds = 3600
        }
        val built = InvokeEndpointAsyncOperationSerializer().serialize(context, request)

        assertEquals("/endpoints/demo/async-invocations", built.url.path.toString())
        assertEquals("store://inputs/request.json", built.headers["X-Amzn-SageMaker-InputLocation"])
        assertEquals("3600", built.headers["X-Amzn-SageMaker-InvocationTimeoutSeconds"])
        // An unset accept produces no header at all rather than an empty one. Content-Type still
        // comes out as application/octet-stream even though contentType was never set.
        assertNull(built.headers["X-Amzn-SageMaker-Accept"])
        assertEquals("application/octet-stream", built.headers["Content-Type"])
    }

    @Test
    fun `deserializes the response`() {
        // The unknown "Other" field comes before InferenceId, which shows that it is skipped and
        // the read continues.
        val payload = """{"Other":1,"InferenceId":"id-1"}""".encodeToByteArray()
        val response = InvokeEndpointAsyncOperationDeserializer().deserialize(
            context,
            call(202, payload, "X-Amzn-SageMaker-OutputLocation" to "store://out/id-1.out"),
            payload,
        )

        assertEquals("id-1", response.inferenceId)
        assertEquals("store://out/id-1.out", response.outputLocation)
        // No FailureLocation header was given, so that field stays null.
        assertNull(response.failureLocation)
    }

    @Test
    fun `an error response throws by its code`() {
        val payload = """{"Message":"no input"}""".encodeToByteArray()
        val error = assertFailsWith<ValidationError> {
            // A status of 400 with an X-Amzn-ErrorType of ValidationError selects ValidationError.
            // The message comes from the body's Message field, and errorDetails comes from the
            // parsed code.
            InvokeEndpointAsyncOperationDeserializer().deserialize(context, call(400, payload, "X-Amzn-ErrorType" to "ValidationError"), payload)
        }
        assertEquals("no input", error.message)
        assertEquals("ValidationError", error.errorDetails?.code)
    }
}
