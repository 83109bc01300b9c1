package io.heap.gradle.util

import org.gradle.api.GradleException

/**
 * Unchecked, since GradleException extends RuntimeException; throwing it from a task fails the
 * build.
 */
class HeapGradleException : GradleException {

    constructor() : super()

    constructor(message: String) : super(message)

    // The cause's message, if any, is appended to the given message.
    constructor(message: String, cause: Throwable?)
            : super(
            message + if (cause?.message != null) ": ${cause.message}" else "", cause)

}
