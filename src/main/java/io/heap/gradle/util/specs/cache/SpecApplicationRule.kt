/*
 * Rule pairing an AnyOrAll mode with an ordered list of Filter objects, both of which Gradle
 * tracks as inputs.
 */
package io.heap.gradle.util.specs.cache

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Nested

abstract class SpecApplicationRule {
    @get:Input abstract val anyOrAll: Property<AnyOrAll>
    @get:Nested abstract val filters: ListProperty<Filter>
}
