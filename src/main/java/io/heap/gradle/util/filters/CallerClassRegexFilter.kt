/*
 * Matches a call site when a regex finds a match anywhere in the caller class's descriptor.
 */
package io.heap.gradle.util.filters

import com.android.build.api.instrumentation.ClassData
import io.heap.gradle.build.InstrumentationSpecProtos.MethodRef
import io.heap.gradle.util.Type

class CallerClassRegexFilter(
  callerClassRegexExp: String
) : CallerFilter {
  private val regex = Regex(callerClassRegexExp)

  override fun matches(
    callerClassData: ClassData,
    callerMethodRef: MethodRef
  ) =
    Type.fromClassDataName(callerClassData.className)?.let {
      // The search is not anchored, and a class name with no Type gives false.
      regex.containsMatchIn(it.descriptor)
    } ?: false
}
