/*
 * Matches a call site when the caller class's interfaces, converted to descriptors, include the
 * configured name exactly.
 */
package io.heap.gradle.util.filters

import com.android.build.api.instrumentation.ClassData
import io.heap.gradle.build.InstrumentationSpecProtos.MethodRef
import io.heap.gradle.util.Type

class CallerClassInterfaceNameFilter(
  private val interfaceName: String
) : CallerFilter {
  override fun matches(
    callerClassData: ClassData,
    callerMethodRef: MethodRef
  ): Boolean {
    // Names without a Type are silently dropped.
    val callerInterfaceTypes = callerClassData.interfaces.mapNotNull { Type.fromClassDataName(it)?.descriptor }

    return callerInterfaceTypes.contains(interfaceName)
  }
}
