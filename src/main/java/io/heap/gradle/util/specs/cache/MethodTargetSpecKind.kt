/*
 * Target kind that points at one MethodRef through its nested method input.
 */
package io.heap.gradle.util.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Nested

abstract class MethodTargetSpecKind : TargetSpecKind {
    @get:Nested abstract val method: Property<MethodRef>
}
