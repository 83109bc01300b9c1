/*
 * Wraps one TargetSpecKind as a nested input, so that kind's own inputs are tracked.
 */
package io.heap.gradle.util.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Nested

abstract class TargetSpec {
    @get:Nested abstract val kind: Property<TargetSpecKind>
}
