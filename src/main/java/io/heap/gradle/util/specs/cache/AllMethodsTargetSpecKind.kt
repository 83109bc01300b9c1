/*
 * Marker target kind with no properties, so only its type sets it apart.
 */
package io.heap.gradle.util.specs.cache

interface AllMethodsTargetSpecKind : TargetSpecKind
