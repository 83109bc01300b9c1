/*
 * Capture kind whose single Gradle input is an integer argument index.
 */
package io.heap.gradle.util.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

abstract class ArgIndexCaptureKind : CaptureKind {
    @get:Input abstract val argIndex: Property<Int>
}
