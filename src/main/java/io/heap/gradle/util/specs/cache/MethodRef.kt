/*
 * Names a method by its class name, method name, return type and parameter type strings, plus
 * annotation strings. All five are Gradle inputs, and the two lists are compared in order.
 */
package io.heap.gradle.util.specs.cache

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

abstract class MethodRef {
    @get:Input abstract val className: Property<String>
    @get:Input abstract val methodName: Property<String>
    @get:Input abstract val returnType: Property<String>
    @get:Input abstract val parameterTypes: ListProperty<String>
    @get:Input abstract val methodAnnotations: ListProperty<String>
}
