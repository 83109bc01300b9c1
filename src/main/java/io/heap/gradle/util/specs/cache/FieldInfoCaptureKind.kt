/*
 * Capture kind nesting one FieldInformation, whose four properties become Gradle inputs.
 */
package io.heap.gradle.util.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Nested

abstract class FieldInfoCaptureKind : CaptureKind {
    @get:Nested abstract val fieldInformation: Property<FieldInformation>
}
