/*
 * Marker capture kind with no values; only its type distinguishes it.
 */
package io.heap.gradle.util.specs.cache

interface InstrumentedMethodNameCaptureKind : CaptureKind
