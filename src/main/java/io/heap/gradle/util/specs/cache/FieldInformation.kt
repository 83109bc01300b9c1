/*
 * Describes a field access as Gradle inputs: an Opcode plus owner, field name and field descriptor
 * strings, nested under FieldInfoCaptureKind.
 */
package io.heap.gradle.util.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

abstract class FieldInformation {
    @get:Input abstract val opcode: Property<Opcode>
    @get:Input abstract val owner: Property<String>
    @get:Input abstract val fieldName: Property<String>
    @get:Input abstract val fieldDescriptor: Property<String>
}
