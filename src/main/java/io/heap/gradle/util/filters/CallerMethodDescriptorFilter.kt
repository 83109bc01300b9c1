/*
 * Matches a call site when the caller method's descriptor, built from its MethodRef by
 * Method.from, equals the configured string.
 */
package io.heap.gradle.util.filters

import com.android.build.api.instrumentation.ClassData
import io.heap.gradle.build.InstrumentationSpecProtos.MethodRef
import io.heap.gradle.util.Method

class CallerMethodDescriptorFilter(
  private val methodDescriptor: String
) : CallerFilter {
  override fun matches(
    callerClassData: ClassData,
    callerMethodRef: MethodRef
  ) = Method.from(callerMethodRef).descriptor == methodDescriptor
}
