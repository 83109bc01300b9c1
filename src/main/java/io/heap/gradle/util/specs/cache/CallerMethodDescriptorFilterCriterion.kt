/*
 * Filter criterion holding one string Gradle input, the caller method descriptor text.
 */
package io.heap.gradle.util.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

abstract class CallerMethodDescriptorFilterCriterion : FilterCriterion {
    @get:Input abstract val callerMethodDescriptor: Property<String>
}
