/*
 * Target kind that points at one MethodRef through its nested overrides input.
 */
package io.heap.gradle.util.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Nested

abstract class OverridesTargetSpecKind : TargetSpecKind {
    @get:Nested abstract val overrides: Property<MethodRef>
}
