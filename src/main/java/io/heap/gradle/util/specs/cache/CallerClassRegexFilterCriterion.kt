/*
 * Filter criterion holding one caller class regex string as a Gradle input.
 */
package io.heap.gradle.util.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

abstract class CallerClassRegexFilterCriterion : FilterCriterion {
    @get:Input abstract val callerClassRegex: Property<String>
}
