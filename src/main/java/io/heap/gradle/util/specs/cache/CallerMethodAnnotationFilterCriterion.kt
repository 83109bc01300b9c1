/*
 * Filter criterion holding one string Gradle input, the caller method annotation name.
 */
package io.heap.gradle.util.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

abstract class CallerMethodAnnotationFilterCriterion : FilterCriterion {
    @get:Input abstract val callerMethodAnnotation: Property<String>
}
