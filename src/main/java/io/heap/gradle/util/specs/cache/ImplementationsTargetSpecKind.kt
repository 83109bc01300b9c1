/*
 * Target kind that points at one MethodRef through its nested implementations input.
 */
package io.heap.gradle.util.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Nested

abstract class ImplementationsTargetSpecKind : TargetSpecKind {
    @get:Nested abstract val implementations: Property<MethodRef>
}
