/*
 * Common supertype for every target variant that TargetSpec.kind can hold.
 */
package io.heap.gradle.util.specs.cache

interface TargetSpecKind
