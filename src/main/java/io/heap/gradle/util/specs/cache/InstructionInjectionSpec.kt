/*
 * Gradle-managed injection spec: name, description, allowlist and group are plain inputs, while
 * the target, the called MethodRef and the captures are nested, so their own inputs are tracked
 * too.
 */
package io.heap.gradle.util.specs.cache

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Nested

/** Instruments a method call site with some stack transfer operations */
abstract class InstructionInjectionSpec {
    @get:Input abstract val specName: Property<String>
    @get:Input abstract val description: Property<String>
    @get:Nested abstract val targetSpec: Property<TargetSpec>
    @get:Nested abstract val call: Property<MethodRef>
    /**
     * This is an ordered list input, so reordering the captures counts as a changed input.
     */
    @get:Nested abstract val captures: ListProperty<Capture>
    @get:Input abstract val classPrefixAllowlist: ListProperty<String>
    @get:Input abstract val instrumentationSpecGroup: Property<String>
}
