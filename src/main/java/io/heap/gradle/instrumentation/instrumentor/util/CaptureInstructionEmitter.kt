package io.heap.gradle.instrumentation.instrumentor.util

import io.heap.gradle.build.InstrumentationSpecProtos.Capture
import io.heap.gradle.build.InstrumentationSpecProtos.Capture.FieldInformation.OpcodeCase.GETFIELD
import io.heap.gradle.build.InstrumentationSpecProtos.Capture.FieldInformation.OpcodeCase.GETFIELD_LOADTHIS
import io.heap.gradle.build.InstrumentationSpecProtos.Capture.FieldInformation.OpcodeCase.GETSTATIC
import io.heap.gradle.build.InstrumentationSpecProtos.Capture.KindCase.ARG_INDEX
import io.heap.gradle.util.Method
import io.heap.gradle.util.Type
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

internal class CaptureInstructionEmitter(
  // The method being visited.
  private val methodBeingVisited: Method,
  // MethodVisitor to send bytecode to.
  private val mv: MethodVisitor,
) {

  /**
   * Emit the bytecodes for [capture] for an instruction injection whose injected call is [target].
   */
  fun emitInstructionInjectionCapture(target: Method, capture: Capture): Unit =
    emit(target, capture, CaptureOrigin.INSTRUCTION_INJECTION)

  /**
   * Emit bytecode for the given Capture.
   * Assumes the invocation_replacement path of the API.
   */
  fun emitInvocationReplacementCapture(
    capture: Capture,
  ): Unit = emit(null, capture, CaptureOrigin.INVOCATION_REPLACEMENT)

  /**
   * @param target The method following the captures being emitted. If null, this must be an
   * invocation replacement capture.
   */
  private fun emit(target: Method?, capture: Capture, origin: CaptureOrigin) {
    when (capture.kindCase) {
      ARG_INDEX -> {
        // An instruction injection reads arguments relative to the injected call's parameters. An
        // invocation replacement reads them straight from the visited method's parameters.
        val (localsSlot, varLoadOpcode) = if (origin == CaptureOrigin.INSTRUCTION_INJECTION) {
          if (target == null) error("Target method must be set for arg index capture for instruction injection.")
          getLocalsSlotAndParameterTypeForArgIndexCapture(target, capture.argIndex)
            .let { it.first to it.second.varLoadOpcode }
        } else {
          val localsSlot = methodBeingVisited.getLocalsSlotForParameter(capture.argIndex)
          val parameterType = methodBeingVisited.getTypeForParameter(capture.argIndex)
            ?: error("Unable to find type for parameter.")
          localsSlot to parameterType.varLoadOpcode
        }
        // The load opcode follows the parameter type, so primitives and references each use the
        // right load instruction.
        mv.visitVarInsn(varLoadOpcode, localsSlot)
      }
      Capture.KindCase.FIELD_INFO -> {
        val fieldInfo = capture.fieldInfo
        val getOpcode = when (fieldInfo.opcodeCase) {
          GETFIELD, GETFIELD_LOADTHIS -> Opcodes.GETFIELD
          GETSTATIC -> Opcodes.GETSTATIC
          else
          -> throw UnsupportedOperationException(
            "Unsupported opcode case: ${fieldInfo.opcodeCase}. (capture = $capture)",
          )
        }
        // Only GETFIELD_LOADTHIS loads `this` itself. A plain GETFIELD expects the object
        // reference to be on the stack already.
        if (fieldInfo.hasGetfieldLoadthis()) {
          mv.visitVarInsn(Opcodes.ALOAD, 0)
        }
        // The spec gives the owner as a descriptor, but visitFieldInsn takes an internal name.
        val owner = Type.fromDescriptor(fieldInfo.owner)
        mv.visitFieldInsn(getOpcode, owner.internalName, fieldInfo.name, fieldInfo.fieldDescriptor)
      }
      Capture.KindCase.INSTRUMENTED_METHOD_NAME -> {
        mv.visitLdcInsn(methodBeingVisited.name)
      }
      Capture.KindCase.INSTRUMENTED_CLASS_NAME -> {
        // This turns an internal name into a dotted class name, so "a/b/C" becomes "a.b.C".
        mv.visitLdcInsn(methodBeingVisited.owner.internalName.replace("/", "."))
      }
      Capture.KindCase.STRING_LITERAL -> {
        mv.visitLdcInsn(capture.stringLiteral)
      }
      Capture.KindCase.FIELD_NAME -> {
        // FIELD_NAME is a known kind, but it is rejected instead of emitted.
        throw UnsupportedOperationException("Unhandled capture type: ${capture.kindCase}.")
      }
      else -> {
        throw IllegalStateException("Unknown capture type: ${capture.kindCase}.")
      }
    }
  }

  /**
   * Compute the locals slot and parameter type for an arg index capture. The capture's argument
   * index is shifted by the difference in parameter count between the method being visited and
   * [target].
   */
  private fun getLocalsSlotAndParameterTypeForArgIndexCapture(
    target: Method,
    captureArgIndex: Int,
  ): Pair<Int, Type> {
    // The capture index is shifted by the difference in parameter count. For example, if the
    // visited method has 3 parameters and the target has 2, index 0 maps to the visited method's
    // parameter 1. If the target has more parameters, the index shifts down instead.
    val argIndexAdjustment = methodBeingVisited.parameterTypes.size - target.parameterTypes.size
    val argIndex = captureArgIndex + argIndexAdjustment
    // Parameter index and locals slot can differ, so the slot is looked up rather than equal to
    // the index.
    val localsSlot = methodBeingVisited.getLocalsSlotForParameter(argIndex)
    val parameterType =
      methodBeingVisited.getTypeForParameter(argIndex) ?: error("Unable to find type for parameter.")
    return localsSlot to parameterType
  }

  private enum class CaptureOrigin {
    INSTRUCTION_INJECTION,
    INVOCATION_REPLACEMENT,
  }
}
