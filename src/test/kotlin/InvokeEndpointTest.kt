/*
 * Tests the synchronous invocation's serializer and deserializer with no transport, including how
 * error responses map to exceptions. errorOf builds a response with call() and passes the same
 * bytes as payload. It returns whichever SageMakerRuntimeException the deserializer throws, and
 * the test fails if nothing is thrown.
 */
import aws.sdk.kotlin.services.sagemakerruntime.model.InvokeEndpointRequest
import aws.sdk.kotlin.services.sagemakerruntime.model.ModelError
import aws.sdk.kotlin.services.sagemakerruntime.model.SageMakerRuntimeException
import aws.sdk.kotlin.services.sagemakerruntime.serde.InvokeEndpointOperationDeserializer
import aws.sdk.kotlin.services.sagemakerruntime.serde.InvokeEndpointOperationSerializer
import aws.smithy.kotlin.runtime.http.HttpBody
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull

class InvokeEndpointTest {
    private val context = ExecutionContext()

    @Test
    fun `serializes the request`() {
        val request = InvokeEndpointRequest {
            endpointName = "a/b c"
            body = "hi".encodeToByteArray()
            targetVariant = "blue"
        }
        val built = InvokeEndpointOperationSerializer().serialize(context, request)

        // The name "a/b c" stays one path segment: '/' becomes %2F and the space becomes %20.
        assertEquals("/endpoints/a%2Fb%20c/invocations", built.url.path.toString())
        assertEquals("blue", built.headers["X-Amzn-SageMaker-Target-Variant"])
        assertNull(built.headers["X-Amzn-SageMaker-Custom-Attributes"])
        assertEquals("application/octet-stream", built.headers["Content-Type"])
        // The body bytes go out unchanged as a Bytes body.
        assertContentEquals("hi".encodeToByteArray(), (built.body as HttpBody.Bytes).bytes)
    }

    @Test
    fun `deserializes the response`() {
        val response = InvokeEndpointOperationDeserializer().deserialize(
            context,
            call(200, "HI".encodeToByteArray(), "Content-Type" to "text/plain", "X-amzn-invoked-production-variant" to "blue"),
            "HI".encodeToByteArray(),
        )

        assertEquals("HI", response.body.decodeToString())
        assertEquals("text/plain", response.contentType)
        assertEquals("blue", response.invokedProductionVariant)
        // No custom-attributes header was sent, so customAttributes stays null.
        assertNull(response.customAttributes)
    }

    private fun errorOf(status: Int, body: String, vararg headers: Pair<String, String>): SageMakerRuntimeException {
        val payload = body.encodeToByteArray()
        return assertFailsWith<SageMakerRuntimeException> {
            InvokeEndpointOperationDeserializer().deserialize(context, call(status, payload, *headers), payload)
        }
    }

    @Test
    fun `an error response throws by its code`() {
        val listed = errorOf(424, """{"Message":"model failed"}""", "X-Amzn-ErrorType" to "ModelError:http://internal")
        assertIs<ModelError>(listed)
        assertEquals("model failed", listed.message)
        assertEquals(424, listed.response?.status?.value)
        assertEquals("ModelError", listed.errorDetails?.code)

        // With no type header, the code comes from the body's __type after '#', and the message
        // comes from its lower-case "message". Throttling is an unlisted code, so the test
        // compares classes exactly to prove the base type was thrown; assertIs would also accept a
        // subclass.
        val unlisted = errorOf(400, """{"__type":"ns#Throttling","message":"slow down"}""")
        assertEquals(SageMakerRuntimeException::class, unlisted::class)
        assertEquals("slow down", unlisted.message)
        assertEquals("Throttling", unlisted.errorDetails?.code)

        // A non-JSON body fails to parse. The result is a base exception that keeps the 502
        // status, has no errorDetails, and carries the parse failure as its cause.
        val notJson = errorOf(502, "<html>bad gateway</html>")
        assertEquals(SageMakerRuntimeException::class, notJson::class)
        assertEquals(502, notJson.response?.status?.value)
        assertNull(notJson.errorDetails)
        assertIs<Exception>(notJson.cause)
    }
}
