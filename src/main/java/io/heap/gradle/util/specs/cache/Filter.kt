/*
 * Holds one FilterCriterion as a nested input; SpecApplicationRule keeps a list of these.
 */
package io.heap.gradle.util.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Nested

abstract class Filter {
    @get:Nested abstract val criterion: Property<FilterCriterion>
}
