/*
 * Matches when the caller method's annotations include the configured name.
 */
package io.heap.gradle.util.filters

import com.android.build.api.instrumentation.ClassData
import io.heap.gradle.build.InstrumentationSpecProtos.MethodRef

class CallerMethodAnnotationFilter(
  private val methodAnnotationName: String
) : CallerFilter {
  /**
   * The names are compared as plain strings, so their formats must agree.
   */
  override fun matches(
    callerClassData: ClassData,
    callerMethodRef: MethodRef
  ) = callerMethodRef.methodAnnotationsList.contains(methodAnnotationName)
}
