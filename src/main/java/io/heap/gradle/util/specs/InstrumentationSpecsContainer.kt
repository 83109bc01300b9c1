/*
 * Wraps a protobuf spec list and lazily builds two lookup maps: injection specs keyed by target
 * class name, and invocation replacement specs keyed by method name plus descriptor. Each map is
 * built, and its specs validated, on first access, so a failed check throws IllegalStateException
 * from that property read rather than at construction. Both spec kinds share the GETFIELD capture
 * checks in the companion object.
 */
package io.heap.gradle.util.specs

import io.heap.gradle.build.InstrumentationSpecProtos
import io.heap.gradle.util.HeapLogger
import io.heap.gradle.util.Method

data class InstrumentationSpecsContainer(
  val instrumentationSpecList: InstrumentationSpecProtos.InstrumentationSpecList
) {
  /**
   * Specs whose target kind is not IMPLEMENTATIONS, OVERRIDES or METHOD are logged at debug level
   * and dropped rather than treated as errors.
   */
  val injectionSpecsGroupedByTargetNameMap: Map<String, List<InstrumentationSpecProtos.InstrumentationSpec>> by lazy {
    val validInstrumentationSpecs =
      instrumentationSpecList.specsList.filter {
        val validKindCase = it.target.kindCase in setOf(
          InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase.IMPLEMENTATIONS,
          InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase.OVERRIDES,
          InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase.METHOD
        )

        if (!validKindCase) {
          HeapLogger.debug(
            "Unsupported target spec kind found in instrumentation specs: name = ${it.name}; " +
                "kind = ${it.target.kindCase.name}."
          )
        }

        validKindCase
      }

    // Run this here, after the invalid kind filter so we don't error on unsupported kinds.
    validInstrumentationSpecs.onEach(::validate)

    // Only the three kinds kept by the filter reach this grouping, so the else branch is not
    // taken.
    validInstrumentationSpecs.groupBy {
      when (it.target.kindCase) {
        InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase.IMPLEMENTATIONS -> {
          it.target.implementations.className
        }
        InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase.OVERRIDES -> {
          it.target.overrides.className
        }
        InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase.METHOD -> {
          it.target.method.className
        }
        else -> {
          throw UnsupportedOperationException(
            "Unsupported target spec kind case: name = ${it.name}; kind = ${it.target.kindCase.name}."
          )
        }
      }
    }
  }

  /**
   * The key joins the name and descriptor with no separator, so a method named foo with descriptor
   * (I)V is keyed as foo(I)V. Every replacement is validated before grouping, so one invalid spec
   * makes the whole map fail.
   */
  val replacementSpecsGroupedByNameAndDescriptor: Map<String, List<InstrumentationSpecProtos.InvocationReplacementSpec>> by lazy {
    instrumentationSpecList.replacementsList.onEach { validate(it) }
      .groupBy {
        val method = Method.from(it.target)
        "${method.name}${method.descriptor}"
      }
  }

  private fun validate(spec: InstrumentationSpecProtos.InstrumentationSpec) {
    // Only the captures are validated.
    check(validateGetfieldCapturesPrecededByArgIndexCaptures(spec.capturesList)) {
      "Invalid instruction injection spec. Every GETFIELD capture must be immediately preceded by an " +
          "ARG_INDEX capture: $spec."
    }

    check(validateGetfieldCapturesHaveValidOwners(spec.capturesList)) {
      "Invalid instruction injection spec. At least one GETFIELD capture has an invalid owner. " +
          "All GETFIELD captures must have non-primitive, non-array owners. Check your " +
          "instrumentation specs: $spec."
    }
  }

  /**
   * If any extra capture is ARG_INDEX, a CALLER_METHOD_DESCRIPTOR filter is required. When there
   * are several filters, ALL is required so that every filter, the descriptor filter included,
   * must match.
   */
  private fun validate(spec: InstrumentationSpecProtos.InvocationReplacementSpec) {
    if (spec.extraArgumentCapturesList.any { it.kindCase == InstrumentationSpecProtos.Capture.KindCase.ARG_INDEX }) {
      val filtersList = spec.specApplicationRule.filtersList
      check(
        filtersList.any {
          it.criterionCase ==
              InstrumentationSpecProtos.SpecApplicationRule.Filter.CriterionCase.CALLER_METHOD_DESCRIPTOR
        }
      ) { "Invalid replacement spec: A caller method descriptor filter is required for local variable " +
          "array arg_index capture. (spec = $spec)" }

      // A single filter must be the descriptor filter checked above, so the ANY or ALL setting
      // makes no difference then.
      if (spec.specApplicationRule.filtersList.size > 1) {
        check(
          spec.specApplicationRule.anyOrAll == InstrumentationSpecProtos.SpecApplicationRule.AnyOrAll.ALL
        ) { "Invalid replacement spec: Invocation replacement spec with local variable array " +
            "arg_index capture must have spec_application_rule.anyOrAllValue of 0 (ALL). " +
            "(spec = $spec)" }
      }
    }

    check(validateGetfieldCapturesPrecededByArgIndexCaptures(spec.extraArgumentCapturesList)) {
      "Invalid invocation replacement spec. Every GETFIELD capture must be immediately preceded " +
          "by an ARG_INDEX capture: $spec."
    }

    check(validateGetfieldCapturesHaveValidOwners(spec.extraArgumentCapturesList)) {
      "Invalid invocation replacement spec. At least one GETFIELD capture has an invalid owner. " +
          "All GETFIELD captures must have non-primitive, non-array owners. Check your " +
          "instrumentation specs: $spec."
    }
  }

  companion object {
    /**
     * Returns true for an empty list or a list with no GETFIELD captures. For example, [ARG_INDEX,
     * GETFIELD] passes, [GETFIELD] fails because it sits at index 0, and [GETFIELD, GETFIELD]
     * fails because its second entry follows a capture without an arg index.
     */
    internal fun validateGetfieldCapturesPrecededByArgIndexCaptures(
      capturesList: List<InstrumentationSpecProtos.Capture>
    ): Boolean {
      val getfieldCapturesIndices = capturesList.withIndex().filter {
        it.value.hasFieldInfo() && it.value.fieldInfo.hasGetfield()
      }

      // This index 0 check comes first so that the index - 1 lookup below never reads position -1.
      if (getfieldCapturesIndices.any { it.index == 0 }) return false
      if (getfieldCapturesIndices.any { !capturesList[it.index - 1].hasArgIndex() }) return false

      return true
    }

    internal fun validateGetfieldCapturesHaveValidOwners(
      capturesList: List<InstrumentationSpecProtos.Capture>
    ) = capturesList.filter { it.hasFieldInfo() && it.fieldInfo.hasGetfield() }
      .map { it.fieldInfo }
      .all { it.owner.startsWith("L") && it.owner.endsWith(";") }
  }
}
