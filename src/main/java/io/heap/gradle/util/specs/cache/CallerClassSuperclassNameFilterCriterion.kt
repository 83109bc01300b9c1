/*
 * Filter criterion holding one string Gradle input, the caller class superclass name.
 */
package io.heap.gradle.util.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

abstract class CallerClassSuperclassNameFilterCriterion : FilterCriterion {
    @get:Input abstract val callerClassSuperclassName: Property<String>
}
