/*
 * Holder for a list of InvocationReplacementSpec, used as the value type of
 * replacementSpecsGroupedMap.
 */
package io.heap.gradle.util.specs.cache

import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.Nested

abstract class InvocationReplacementSpecList {
    @get:Nested abstract val invocationReplacementSpecList: ListProperty<InvocationReplacementSpec>
}
