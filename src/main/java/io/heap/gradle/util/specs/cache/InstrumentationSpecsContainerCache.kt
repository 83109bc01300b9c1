/*
 * Top-level bundle of two maps from a group string to injection or replacement spec lists, plus
 * two prefix blocklists. Because the maps are nested, each entry's inputs are tracked under its
 * key.
 */
package io.heap.gradle.util.specs.cache

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Nested

abstract class InstrumentationSpecsContainerCache {
    @get:Nested abstract val injectionSpecsGroupedMap: MapProperty<String, InstructionInjectionSpecList>
    @get:Nested abstract val replacementSpecsGroupedMap: MapProperty<String, InvocationReplacementSpecList>
    @get:Input abstract val classPrefixBlocklist: ListProperty<String>
    @get:Input abstract val callerClassPrefixInvocationBlocklist: ListProperty<String>
}
