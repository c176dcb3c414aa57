package aws.sdk.kotlin.services.sagemakerruntime.model

/** The request failed to satisfy the service's constraints. */
class ValidationError(message: String?) : SageMakerRuntimeException(message)
