// Stands in for the runtime library that this code is built against: the per-operation context.
package aws.smithy.kotlin.runtime.operation

/** What one operation carries from its serializer to its deserializer; nothing here reads from it yet. */
class ExecutionContext
