package aws.sdk.kotlin.services.sagemakerruntime.model

/** A service that this one depends on failed. */
class InternalDependencyException(message: String?) : SageMakerRuntimeException(message)
