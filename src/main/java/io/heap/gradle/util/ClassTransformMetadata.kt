/*
 * Collects one class's instrumentation work, keyed by method reference: specs to inject,
 * invocation replacements per instruction, and lambda specs. Each map defaults to an
 * insertion-ordered LinkedHashMap that callers fill in place.
 */
package io.heap.gradle.util

import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpec
import io.heap.gradle.build.InstrumentationSpecProtos.InvocationReplacementSpec
import io.heap.gradle.build.InstrumentationSpecProtos.MethodRef
import io.heap.gradle.build.TransformDataProtos.InvocationInstruction

data class ClassTransformMetadata(
        val injectionSpecs: MutableMap<MethodRef, MutableList<InstrumentationSpec>> = LinkedHashMap(),
        val replacements: MutableMap<MethodRef, MutableMap<InvocationInstruction, InvocationReplacementSpec>> = LinkedHashMap(),
        val lambdas: MutableMap<MethodRef, MutableList<InstrumentationSpec>> = LinkedHashMap()
) {
        /**
         * Reports true only when all three maps are empty, meaning the class has nothing to
         * transform.
         */
        val shouldSkip: Boolean
                get() = injectionSpecs.isEmpty()
                                && replacements.isEmpty()
                                && lambdas.isEmpty()
}
