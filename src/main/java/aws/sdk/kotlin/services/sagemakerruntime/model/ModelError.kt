package aws.sdk.kotlin.services.sagemakerruntime.model

/** The model that the endpoint hosts failed to handle the request. */
class ModelError(message: String?) : SageMakerRuntimeException(message)
