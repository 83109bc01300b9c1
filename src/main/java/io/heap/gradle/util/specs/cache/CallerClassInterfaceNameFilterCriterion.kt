/*
 * Filter criterion holding one string Gradle input, the caller class interface name.
 */
package io.heap.gradle.util.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

abstract class CallerClassInterfaceNameFilterCriterion : FilterCriterion {
    @get:Input abstract val callerClassInterfaceName: Property<String>
}
