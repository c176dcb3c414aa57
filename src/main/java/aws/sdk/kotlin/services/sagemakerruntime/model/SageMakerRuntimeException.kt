package aws.sdk.kotlin.services.sagemakerruntime.model

import aws.smithy.kotlin.runtime.ServiceException

/** The base of every error that the service answers with. */
open class SageMakerRuntimeException(message: String?, cause: Throwable? = null) : ServiceException(message, cause)
