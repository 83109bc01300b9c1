/*
 * Target kind that points at one MethodRef through its nested highestOverrides input.
 */
package io.heap.gradle.util.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Nested

abstract class HighestOverridesSpecKind : TargetSpecKind {
    @get:Nested abstract val highestOverrides: Property<MethodRef>
}
