/*
 * Maps each decoded event-stream message to a ResponseStream value and forwards it to the
 * downstream collector, or throws to end collection. Event messages are dispatched on their shape
 * type. Modeled exception messages become service exceptions. Error messages and messages of an
 * unrecognized kind raise generic exceptions. Because it is a FlowCollector, the upstream frame
 * flow drives it one message at a time.
 */
package aws.sdk.kotlin.services.sagemakerruntime.transform

import aws.sdk.kotlin.runtime.ClientException
import aws.sdk.kotlin.services.sagemakerruntime.model.PayloadPart
import aws.sdk.kotlin.services.sagemakerruntime.model.ResponseStream
import aws.sdk.kotlin.services.sagemakerruntime.model.SageMakerRuntimeException
import aws.smithy.kotlin.runtime.awsprotocol.eventstream.Message
import aws.smithy.kotlin.runtime.awsprotocol.eventstream.MessageType
import aws.smithy.kotlin.runtime.awsprotocol.eventstream.type

import kotlinx.coroutines.flow.FlowCollector

/**
 * Deserializes event stream messages into ResponseStream events and emits them downstream
 */
internal class ResponseStreamCollector (
    private val downstream: FlowCollector<ResponseStream>
) : FlowCollector<Message> {
    override suspend fun emit(value: Message) {
        when (val messageType = value.type()) {
            is MessageType.Event -> {
                val output = when (messageType.shapeType) {
                    "PayloadPart" -> {
                        // The message payload becomes the event's bytes unchanged, with no further
                        // parsing.
                        val eventBuilder = PayloadPart {
                            this.bytes = value.payload
                        }
                        ResponseStream.PayloadPart(eventBuilder)
                    }
                    else -> ResponseStream.SdkUnknown
                }
                downstream.emit(output)
            }
            is MessageType.Exception -> {
                // Modeled stream exceptions are deserialized from the payload and thrown, which
                // stops the flow for the consumer.
                throw when (messageType.shapeType) {
                    "ModelStreamError" -> deserializeModelStreamErrorPayload(value.payload)
                    "InternalStreamFailure" -> deserializeInternalStreamFailurePayload(value.payload)
                    else -> SageMakerRuntimeException("error processing event stream, unrecognized errorType: ${messageType.shapeType}")
                }
            }
            is MessageType.Error -> throw SageMakerRuntimeException("error processing event stream: errorCode=${messageType.errorCode}; message=${messageType.message}")
            is MessageType.SdkUnknown -> throw ClientException("unrecognized event stream message `:message-type`: ${messageType.messageType}")
        }
    }
}
