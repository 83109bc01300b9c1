/*
 * Matches a call site when a regex finds a match anywhere in the caller method's name.
 */
package io.heap.gradle.util.filters

import com.android.build.api.instrumentation.ClassData
import io.heap.gradle.build.InstrumentationSpecProtos.MethodRef

class CallerMethodRegexFilter(
  callerMethodRegexExp: String
) : CallerFilter {
  private val regex = Regex(callerMethodRegexExp)

  /**
   * Only the name is searched, not its descriptor.
   */
  override fun matches(
    callerClassData: ClassData,
    callerMethodRef: MethodRef
  ) = regex.containsMatchIn(callerMethodRef.name)
}
