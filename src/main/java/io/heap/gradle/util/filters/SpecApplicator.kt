package io.heap.gradle.util.filters

import com.android.build.api.instrumentation.ClassData
import io.heap.gradle.build.InstrumentationSpecProtos.MethodRef
import io.heap.gradle.build.InstrumentationSpecProtos.SpecApplicationRule
import io.heap.gradle.util.HeapGradleException

/**
 * This class is responsible for testing whether a specified set of [CallerFilter]s matches a
 * call site.
 */
class SpecApplicator(
  private val callerClassData: ClassData,
  private val callerMethodRef: MethodRef
) {
  /**
   * Test the supplied [SpecApplicationRule] against a call site. Returns true if it should be applied.
   */
  fun testSpecFiltersAgainstInstruction(specApplicationRule: SpecApplicationRule): Boolean {
    val filtersList = specApplicationRule.filtersList
    // Filters are rebuilt on every call, and any bad criterion throws before a single filter is
    // tested.
    val callerFilters = filtersList.map { CallerFilter.Factory().createFilter(it) }

    return when (specApplicationRule.anyOrAll) {
      // With no filters, ANY yields false and ALL yields true. Both stop at the first filter that
      // decides.
      SpecApplicationRule.AnyOrAll.ANY -> callerFilters.any { it.matches(callerClassData, callerMethodRef) }
      SpecApplicationRule.AnyOrAll.ALL -> callerFilters.all { it.matches(callerClassData, callerMethodRef) }
      else -> throw HeapGradleException("Invalid spec rule operator: ${specApplicationRule.anyOrAll.name}.")
    }
  }
}
