package aws.sdk.kotlin.services.sagemakerruntime.model

/** The model failed while it streamed its response. */
class ModelStreamError(message: String?) : SageMakerRuntimeException(message)
