/*
 * Target kind carrying no values; only its type sets it apart from other kinds.
 */
package io.heap.gradle.util.specs.cache

interface AllOrdinaryMethodsTargetSpecKind : TargetSpecKind
