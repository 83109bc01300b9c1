/*
 * Classifies one bytecode call site against an invocation-replacement spec and returns one of
 * three decisions. decisionFor picks register or unregister from the replacement's name. It then
 * checks, in order, the replacement's signature, the declared and actual target, the opcode and
 * finally the calling method. The first failed check gives PreserveOriginal, and a spec naming
 * neither observer gives NotApplicable.
 */
package io.heap.gradle.instrumentation.instrumentor

import io.heap.gradle.build.InstrumentationSpecProtos.InvocationReplacementSpec
import io.heap.gradle.util.Method
import io.heap.gradle.util.Type
import org.objectweb.asm.Opcodes

/**
 * Decides how composer registration calls on `CompositionContext` are instrumented.
 *
 * A call is only observed through `HeapInstrumentation` when the replacement spec, the invoked
 * method and the calling method all have the expected shape; otherwise the original call is
 * preserved.
 */
object ComposeRuntime110RegistrationCompatibility {
  /**
   * Observe carries the static HeapInstrumentation method to call instead. PreserveOriginal means
   * the spec is a registration spec but the call stays as is. NotApplicable means the spec is not
   * one of the two registration replacements.
   */
  sealed class Decision {
    data class Observe(val observer: Method) : Decision()

    object PreserveOriginal : Decision()

    object NotApplicable : Decision()
  }

  private const val COMPOSITION_CONTEXT_DESCRIPTOR = "Landroidx/compose/runtime/CompositionContext;"
  private const val COMPOSER_DESCRIPTOR = "Landroidx/compose/runtime/Composer;"
  private const val COMPOSITION_IMPL_DESCRIPTOR = "Landroidx/compose/runtime/CompositionImpl;"
  private const val GAP_COMPOSER_DESCRIPTOR = "Landroidx/compose/runtime/GapComposer;"
  private const val LINK_COMPOSER_DESCRIPTOR = "Landroidx/compose/runtime/LinkComposer;"
  private const val HEAP_INSTRUMENTATION_DESCRIPTOR =
      "Lio/heap/autocapture/compose/instrumentation/HeapInstrumentation;"

  /**
   * JVM descriptors: the target takes one Composer and returns void, and the observer takes the
   * CompositionContext receiver followed by that Composer.
   */
  private const val TARGET_DESCRIPTOR = "($COMPOSER_DESCRIPTOR)V"
  private const val OBSERVER_DESCRIPTOR = "($COMPOSITION_CONTEXT_DESCRIPTOR$COMPOSER_DESCRIPTOR)V"

  /**
   * Kotlin mangles internal members with a module suffix, so the bytecode names include it and are
   * compared exactly.
   */
  private const val REGISTER_TARGET = "registerComposer\$runtime"
  private const val UNREGISTER_TARGET = "unregisterComposer\$runtime"

  private const val REGISTER_OBSERVER = "interceptRegisterComposer"
  private const val UNREGISTER_OBSERVER = "interceptUnregisterComposer"
  private const val CONSTRUCTOR = "<init>"
  private const val DISPOSE = "dispose\$runtime"

  private enum class RegistrationOperation(
      val targetName: String,
      val observerName: String,
  ) {
    REGISTER(REGISTER_TARGET, REGISTER_OBSERVER),
    UNREGISTER(UNREGISTER_TARGET, UNREGISTER_OBSERVER),
  }

  fun decisionFor(
      opcode: Int,
      isInterface: Boolean,
      methodBeingVisited: Method,
      methodToInvoke: Method,
      replacementSpec: InvocationReplacementSpec,
  ): Decision {
    // The replacement must live in HeapInstrumentation and carry one of the two observer names;
    // any other spec returns NotApplicable before any shape check.
    val operation =
        when {
          replacementSpec.replacement.className == HEAP_INSTRUMENTATION_DESCRIPTOR &&
              replacementSpec.replacement.name == REGISTER_OBSERVER -> RegistrationOperation.REGISTER
          replacementSpec.replacement.className == HEAP_INSTRUMENTATION_DESCRIPTOR &&
              replacementSpec.replacement.name == UNREGISTER_OBSERVER -> RegistrationOperation.UNREGISTER
          else -> return Decision.NotApplicable
        }

    // Once the spec is recognised, every later mismatch yields PreserveOriginal rather than
    // NotApplicable.
    if (!hasExpectedObserverSignature(replacementSpec)) {
      return Decision.PreserveOriginal
    }

    if (!hasExpectedTarget(operation, replacementSpec, methodToInvoke)) {
      return Decision.PreserveOriginal
    }

    // Only a non-interface INVOKEVIRTUAL can be observed. For example, INVOKEVIRTUAL with
    // isInterface true, or INVOKEINTERFACE, gives PreserveOriginal.
    return if (opcode == Opcodes.INVOKEVIRTUAL && !isInterface) {
      when {
        // The observer is built with a fixed two-parameter descriptor, so a spec with any extra
        // argument captures is preserved.
        replacementSpec.extraArgumentCapturesCount != 0 -> Decision.PreserveOriginal
        !hasExpectedCaller(operation, methodBeingVisited) -> Decision.PreserveOriginal
        else ->
            Decision.Observe(
                Method.fromParts(
                    Type.fromDescriptor(HEAP_INSTRUMENTATION_DESCRIPTOR),
                    operation.observerName,
                    OBSERVER_DESCRIPTOR,
                    true))
      }
    } else {
      Decision.PreserveOriginal
    }
  }

  /**
   * Requires a void return and exactly the parameters CompositionContext then Composer; an extra
   * or reordered entry fails.
   */
  private fun hasExpectedObserverSignature(replacementSpec: InvocationReplacementSpec): Boolean {
    val replacement = replacementSpec.replacement
    val parameters = replacement.parameterTypesList
    if (replacement.returnType != "V") {
      return false
    }

    return parameters ==
        listOf(
            COMPOSITION_CONTEXT_DESCRIPTOR,
            COMPOSER_DESCRIPTOR,
        )
  }

  private fun hasExpectedTarget(
      operation: RegistrationOperation,
      replacementSpec: InvocationReplacementSpec,
      methodToInvoke: Method,
  ): Boolean {
    // The spec's declared target and the bytecode call must both name this operation's method on
    // CompositionContext. A spec with an unregister target but a register observer fails here.
    val declaredTargetMatches =
        replacementSpec.target.className == COMPOSITION_CONTEXT_DESCRIPTOR &&
            replacementSpec.target.name == operation.targetName &&
            replacementSpec.target.returnType == "V" &&
            replacementSpec.target.parameterTypesList == listOf(COMPOSER_DESCRIPTOR)

    val bytecodeInvocationMatches =
        methodToInvoke.owner.descriptor == COMPOSITION_CONTEXT_DESCRIPTOR &&
            methodToInvoke.name == operation.targetName &&
            methodToInvoke.descriptor == TARGET_DESCRIPTOR

    return declaredTargetMatches && bytecodeInvocationMatches
  }

  // Registration is expected from the CompositionImpl constructor, unregistration from a
  // composer's dispose.
  private fun hasExpectedCaller(
      operation: RegistrationOperation,
      methodBeingVisited: Method,
  ): Boolean =
      when (operation) {
        RegistrationOperation.REGISTER ->
            methodBeingVisited.owner.descriptor == COMPOSITION_IMPL_DESCRIPTOR &&
                methodBeingVisited.name == CONSTRUCTOR
        // GapComposer and LinkComposer are the only accepted owners; a call from any other class,
        // or from another method of these two, is preserved.
        RegistrationOperation.UNREGISTER -> {
          val ownerDescriptor = methodBeingVisited.owner.descriptor
          val isExpectedOwner =
              ownerDescriptor == GAP_COMPOSER_DESCRIPTOR ||
                  ownerDescriptor == LINK_COMPOSER_DESCRIPTOR
          isExpectedOwner && methodBeingVisited.name == DISPOSE
        }
      }
}
