/*
 * Gradle-managed replacement spec holding a name and description, target and replacement
 * MethodRefs, a class prefix blocklist, extra captures, an integer precedence and an application
 * rule. All eight properties are annotated as inputs.
 */
package io.heap.gradle.util.specs.cache

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Nested

/**
 * Replaces invocations of [target] with invocations of [replacement],
 * passing the values of [extraArgumentCaptures] as extra arguments.
 */
abstract class InvocationReplacementSpec {
    @get:Input abstract val specName: Property<String>
    @get:Input abstract val description: Property<String>
    @get:Nested abstract val target: Property<MethodRef>
    @get:Nested abstract val replacement: Property<MethodRef>
    @get:Input abstract val classPrefixBlocklist: ListProperty<String>
    @get:Nested abstract val extraArgumentCaptures: ListProperty<Capture>
    @get:Input abstract val precedenceOrder: Property<Int>
    /**
     * Nested rule pairing an AnyOrAll mode with a list of Filter objects, each wrapping a
     * caller-based criterion.
     */
    @get:Nested abstract val specApplicationRule: Property<SpecApplicationRule>
}
