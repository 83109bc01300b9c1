/*
 * Defines the predicate tested against one call site, and a factory that maps a protobuf Filter to
 * the concrete filter for its set criterion, passing that criterion's string to the constructor.
 */
package io.heap.gradle.util.filters

import com.android.build.api.instrumentation.ClassData
import io.heap.gradle.build.InstrumentationSpecProtos.MethodRef
import io.heap.gradle.build.InstrumentationSpecProtos.SpecApplicationRule.Filter
import io.heap.gradle.util.HeapGradleException

interface CallerFilter {
  fun matches(callerClassData: ClassData, callerMethodRef: MethodRef): Boolean

  /**
   * Factory holds no state, and each call builds a fresh filter.
   */
  class Factory {
    fun createFilter(filterProto: Filter): CallerFilter {
      // Only the set criterion is read, and an unset or unlisted case throws HeapGradleException.
      return when (filterProto.criterionCase) {
        // The regex filters compile their pattern when constructed, so an invalid pattern fails
        // here.
        Filter.CriterionCase.CALLER_CLASS_REGEX -> CallerClassRegexFilter(filterProto.callerClassRegex)
        Filter.CriterionCase.CALLER_CLASS_SUPERCLASS_NAME -> {
          CallerClassSuperclassNameFilter(filterProto.callerClassSuperclassName)
        }
        Filter.CriterionCase.CALLER_CLASS_INTERFACE_NAME -> {
          CallerClassInterfaceNameFilter(filterProto.callerClassInterfaceName)
        }
        Filter.CriterionCase.CALLER_METHOD_REGEX -> CallerMethodRegexFilter(filterProto.callerMethodRegex)
        Filter.CriterionCase.CALLER_METHOD_DESCRIPTOR -> {
          CallerMethodDescriptorFilter(filterProto.callerMethodDescriptor)
        }
        Filter.CriterionCase.CALLER_METHOD_ANNOTATION -> {
          CallerMethodAnnotationFilter(filterProto.callerMethodAnnotation)
        }
        else -> throw HeapGradleException("Failed to instantiate filter for filter type: ${filterProto.criterionCase}.")
      }
    }
  }
}
