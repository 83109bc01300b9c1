package io.heap.gradle.util.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

abstract class FieldInfoCaptureKind : CaptureKind {
    @get:Input abstract val fieldInformation: Property<FieldInformation>
}
