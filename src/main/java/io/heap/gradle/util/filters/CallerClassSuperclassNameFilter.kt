/*
 * Matches a call site when the caller class's superclasses, converted to descriptors, include the
 * configured name exactly.
 */
package io.heap.gradle.util.filters

import com.android.build.api.instrumentation.ClassData
import io.heap.gradle.build.InstrumentationSpecProtos.MethodRef
import io.heap.gradle.util.Type

class CallerClassSuperclassNameFilter(
  private val superclassName: String
) : CallerFilter {
  override fun matches(
    callerClassData: ClassData,
    callerMethodRef: MethodRef
  ): Boolean {
    // Names that cannot be converted are dropped, so superclassName must be in descriptor form.
    val callerSuperclassTypes = callerClassData.superClasses.mapNotNull { Type.fromClassDataName(it)?.descriptor }

    return callerSuperclassTypes.contains(superclassName)
  }
}
