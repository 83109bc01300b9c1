/*
 * Injects calls at the very start of a method body. In visitCode, specs are handled in their given
 * order: each one's captures are emitted and then a static call to its call method is made. Specs
 * whose captures cannot be satisfied in this method are skipped with a debug log. The rest of the
 * method passes through unchanged.
 */
package io.heap.gradle.instrumentation.instrumentor

import io.heap.gradle.build.InstrumentationSpecProtos.Capture
import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpec
import io.heap.gradle.instrumentation.instrumentor.util.CaptureInstructionEmitter
import io.heap.gradle.util.HeapLogger
import io.heap.gradle.util.Method
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Visits a method (partially)
 */
class InjectionMethodInstrumentor(
    apiLevel: Int,
    mv: MethodVisitor,
    private val method: Method,
    private val instrumentationSpecs: Collection<InstrumentationSpec>,
    private val isLambda: Boolean
) : MethodVisitor(apiLevel, mv) {

  companion object {
    /**
     * Compared by value against each capture, so only a capture of exactly argument index 0 with
     * no other fields set matches.
     */
    private val CAPTURE_ARG0: Capture = Capture.newBuilder().setArgIndex(0).build()
  }

  private val captureInstructionEmitter = CaptureInstructionEmitter(method, this)

  override fun visitCode() {
    super.visitCode()

    HeapLogger.trace(" - Visiting method code: ${method.owner.internalName}:${method.name}.")
    HeapLogger.trace("   - Contains ${instrumentationSpecs.size} specs.")

    instrumentationSpecs.forEach { instrumentationSpec ->
      emitInstruction(instrumentationSpec)
    }
  }

  private fun emitInstruction(spec: InstrumentationSpec) {
    HeapLogger.trace("   - Emitting instruction: ${spec.name}.")
    val targetMethod = Method.from(spec.target)

    // For a synthetic method, one capture of argument 0 or of a field read through this drops the
    // whole spec, not just that capture.
    if (isLambda) {
      val hasArg0 = spec.capturesList.any { CAPTURE_ARG0 == it }
      val hasGetfieldThis =
          spec.capturesList.any { it.hasFieldInfo() && it.fieldInfo.hasGetfieldLoadthis() }
      if (hasArg0 || hasGetfieldThis) {
        HeapLogger.debug("Skipping ${spec.name} on lambda ${method.name} because of arg0 capture.")
        return
      }
    }

    // A static method has no this to load.
    if (method.isStatic &&
        spec.capturesList.any { it.hasFieldInfo() && it.fieldInfo.hasGetfieldLoadthis() }) {
      HeapLogger.debug(
          "Skipping ${spec.name} on static ${method.name} because of GETFIELD_LOADTHIS capture. " +
              "If you want to call getfield on argument 0 of a static method, use an ARG_INDEX " +
              "capture followed by a GETFIELD capture.")
      return
    }

    // Captures are pushed in list order, and the following static call consumes them from the
    // stack as its arguments.
    spec.capturesList.forEach {
      captureInstructionEmitter.emitInstructionInjectionCapture(targetMethod, it)
    }

    val call = Method.from(spec.call)
    // Written to mv, the next visitor, so the injected call is not seen again by this
    // instrumentor.
    mv.visitMethodInsn(Opcodes.INVOKESTATIC,
        call.owner.internalName,
        call.name,
        call.descriptor,
        false)
  }
}
