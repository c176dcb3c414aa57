// Stands in for the runtime library that this code is built against: the base exception types.
package aws.smithy.kotlin.runtime

import aws.smithy.kotlin.runtime.awsprotocol.ErrorDetails
import aws.smithy.kotlin.runtime.http.HttpResponse

/** A failure on the client's side, such as a response that it cannot make sense of. */
class ClientException(message: String?) : RuntimeException(message)

/** An error that the service answered with; setAseErrorMetadata fills in the response and the parsed details. */
open class ServiceException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause) {
    var response: HttpResponse? = null
        internal set
    var errorDetails: ErrorDetails? = null
        internal set
}
