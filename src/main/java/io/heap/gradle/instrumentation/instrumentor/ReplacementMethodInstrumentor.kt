/*
 * Rewrites call instructions in a visited method body, forwarding each to the next visitor unless
 * a replacement spec matches it. Each non-INVOKESPECIAL call becomes an InvocationInstruction key
 * of opcode, owner, name and descriptor, which is looked up in the replacements map. A match first
 * goes through the Compose registration compatibility decision, which may keep the call with an
 * observer, keep it unchanged, or let replacement go ahead. Blocklist, lambda and static checks
 * may then keep the original call. Otherwise capture bytecode is emitted and the call becomes a
 * static call to the replacement method.
 */
package io.heap.gradle.instrumentation.instrumentor

import io.heap.gradle.build.InstrumentationSpecProtos.Capture
import io.heap.gradle.build.InstrumentationSpecProtos.InvocationReplacementSpec
import io.heap.gradle.build.TransformDataProtos.InvocationInstruction
import io.heap.gradle.instrumentation.instrumentor.util.CaptureInstructionEmitter
import io.heap.gradle.util.HeapLogger
import io.heap.gradle.util.Method
import io.heap.gradle.util.Type
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Sits in a visitor chain for one method; isLambda turns on the stricter capture checks for lambda
 * bodies.
 */
internal class ReplacementMethodInstrumentor(
  apiLevel: Int,
  nextMethodVisitor: MethodVisitor,
  private val methodBeingVisited: Method,
  private val replacements: Map<InvocationInstruction, InvocationReplacementSpec>,
  private val isLambda: Boolean,
) : MethodVisitor(apiLevel, nextMethodVisitor) {

  private val currentType: Type = methodBeingVisited.owner
  /**
   * The emitter writes through this instrumentor, but it only emits var, field and LDC
   * instructions, so its output is never looked up as a replacement candidate.
   */
  private val captureInstructionEmitter = CaptureInstructionEmitter(methodBeingVisited, this)

  override fun visitMethodInsn(
    opcode: Int,
    owner: String?,
    name: String?,
    descriptor: String?,
    isInterface: Boolean,
  ) {
    val ownerType = Type.fromInternalName(owner)
    // A null name or an owner that cannot be parsed falls through to the unchanged call at the
    // end.
    if (name != null && ownerType != null) {
      if (opcode == Opcodes.INVOKESPECIAL) {
        // INVOKESPECIAL calls (constructors, super and private methods) are left as they are.
        return super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
      }
      val methodToInvoke = Method.fromParts(ownerType, name, descriptor)
      // The key matches a map entry only when all four fields are equal, so a call with the same
      // name but a different opcode or descriptor is not replaced.
      val invocationInstruction = InvocationInstruction.newBuilder()
        .setOpcode(opcode)
        .setMethodOwner(methodToInvoke.owner.internalName)
        .setMethodName(methodToInvoke.name)
        .setMethodDescriptor(methodToInvoke.descriptor)
        .build()
      // With no matching spec, the call is forwarded exactly as it was.
      val replacement = replacements[invocationInstruction] ?: return super.visitMethodInsn(
        opcode,
        owner,
        name,
        descriptor,
        isInterface,
      )

      HeapLogger.trace(" ## Found replacement for $methodToInvoke.")
      when (
        val registrationDecision = ComposeRuntime110RegistrationCompatibility.decisionFor(
          opcode = opcode,
          isInterface = isInterface,
          methodBeingVisited = methodBeingVisited,
          methodToInvoke = methodToInvoke,
          replacementSpec = replacement,
        )
      ) {
        is ComposeRuntime110RegistrationCompatibility.Decision.Observe -> {
          HeapLogger.trace(" ### Preserving $methodToInvoke and observing with ${registrationDecision.observer}.")
          // Keep the original call and hand the duplicated operands to the observer afterwards.
          super.visitInsn(Opcodes.DUP2)
          // DUP2 copies the top two stack words, so the original call consumes one copy and the
          // observer's static call consumes the other.
          super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
          super.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            registrationDecision.observer.owner.internalName,
            registrationDecision.observer.name,
            registrationDecision.observer.descriptor,
            false,
          )
          return
        }
        // The spec matched, but the compatibility check refused it, so the original call is
        // emitted unchanged.
        ComposeRuntime110RegistrationCompatibility.Decision.PreserveOriginal -> {
          HeapLogger.error(
            "Unable to safely apply ${replacement.name} to $methodToInvoke from $methodBeingVisited. " +
              "Preserving the original Compose invocation.",
          )
          return super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
        }
        // Falls through to the ordinary replacement checks below.
        ComposeRuntime110RegistrationCompatibility.Decision.NotApplicable -> Unit
      }

      // A match on any prefix keeps every matching call unchanged in the whole visited class.
      if (replacement.classPrefixBlocklistList.any { currentType.descriptor.startsWith(it) }) {
        HeapLogger.debug(" ### Skipping replacement on block listed type: ${currentType.descriptor}.")
        return super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
      }

      if (isLambda) {
        // In a lambda, replacements with ARG_INDEX or GETFIELD_LOADTHIS captures are skipped.
        if (
          replacement.extraArgumentCapturesList.any {
            it.hasArgIndex() || (it.hasFieldInfo() && it.fieldInfo.hasGetfieldLoadthis())
          }
        ) {
          // The original call is still emitted before the skip is logged.
          super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
          HeapLogger.debug("Skipping ${replacement.name} on lambda ${methodBeingVisited.name} because of ARG_INDEX and/or GETFIELD_LOADTHIS capture.")
          return
        }
      }

      if (methodBeingVisited.isStatic) {
        // A static method has no `this` to load for a GETFIELD_LOADTHIS capture.
        if (
          replacement.extraArgumentCapturesList.any {
            it.hasFieldInfo() && it.fieldInfo.hasGetfieldLoadthis()
          }
        ) {
          super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
          HeapLogger.debug(
            "Skipping ${replacement.name} on static ${methodBeingVisited.name} because of " +
              " GETFIELD_LOADTHIS capture. If you want to call getfield on argument 0 of a " +
              "static method, use an ARG_INDEX capture followed by a GETFIELD capture.",
          )
          return
        }
      }

      // Do captures in their listed order.
      replacement.extraArgumentCapturesList.forEach(captureInstructionEmitter::emitInvocationReplacementCapture)
      // The static replacement receives the original operands followed by the capture values. For
      // example, INVOKEVIRTUAL Foo.bar(I)V with one STRING_LITERAL capture leaves the receiver, an
      // int and a String on the stack, so the replacement must take (LFoo;ILjava/lang/String;)V.
      val replacementMethod = Method.from(replacement.replacement)
      HeapLogger.trace(" ### Replacing with $replacementMethod.")
      super.visitMethodInsn(
        Opcodes.INVOKESTATIC,
        replacementMethod.owner.internalName,
        replacementMethod.name,
        replacementMethod.descriptor,
        false,
      )
      return
    }
    // Reached only when the name is null or the owner could not be parsed.
    return super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
  }

  companion object {

    private val CAPTURE_ARG0: Capture = Capture.newBuilder().setArgIndex(0).build()
  }
}
