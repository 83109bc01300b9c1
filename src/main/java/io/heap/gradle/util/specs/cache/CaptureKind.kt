/*
 * Common supertype for every capture variant that Capture.kind can hold.
 */
package io.heap.gradle.util.specs.cache

interface CaptureKind
