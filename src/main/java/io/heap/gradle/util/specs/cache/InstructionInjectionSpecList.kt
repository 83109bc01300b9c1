/*
 * Holder for a list of InstructionInjectionSpec, used as the value type of
 * injectionSpecsGroupedMap.
 */
package io.heap.gradle.util.specs.cache

import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.Nested

abstract class InstructionInjectionSpecList {
    @get:Nested abstract val injectionSpecList: ListProperty<InstructionInjectionSpec>
}
