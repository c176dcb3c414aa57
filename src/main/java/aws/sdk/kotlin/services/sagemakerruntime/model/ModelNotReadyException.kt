package aws.sdk.kotlin.services.sagemakerruntime.model

/** The model is not ready to take requests yet. */
class ModelNotReadyException(message: String?) : SageMakerRuntimeException(message)
