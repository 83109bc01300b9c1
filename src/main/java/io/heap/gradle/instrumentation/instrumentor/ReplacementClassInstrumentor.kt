/*
 * Wraps each visited method that has an entry in the metadata's replacements with a
 * ReplacementMethodInstrumentor and passes that entry along. Other methods keep the downstream
 * visitor. Methods are identified the same way as for injection: by class type, name, descriptor
 * and static flag.
 */
package io.heap.gradle.instrumentation.instrumentor

import io.heap.gradle.util.ClassTransformMetadata
import io.heap.gradle.util.HeapLogger
import io.heap.gradle.util.Method
import io.heap.gradle.util.Type
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Visits a class/interface
 */
class ReplacementClassInstrumentor(
    private val apiLevel: Int,
    nextClassVisitor: ClassVisitor,
    currentClassName: String,
    classTransformMetadata: ClassTransformMetadata
) : ClassVisitor(apiLevel, nextClassVisitor) {

  private val currentType = Type.fromClassDataName(currentClassName)
  private val replacements = classTransformMetadata.replacements

  override fun visitMethod(access: Int,
                           name: String?,
                           descriptor: String?,
                           signature: String?,
                           exceptions: Array<String>?): MethodVisitor {
    val mv = super.visitMethod(access, name, descriptor, signature, exceptions)

    // Without a name or a parsed class type no method reference can be built, so the method passes
    // through.
    name ?: return mv
    currentType ?: return mv

    val isStatic = access and Opcodes.ACC_STATIC != 0
    val methodToVisit = Method.fromParts(currentType, name, descriptor, isStatic)
    HeapLogger.trace(" # (ReplacementClassInstrumentor) Visiting method: $methodToVisit. replacements = $replacements")

    // Instruction -> Replacement
    val invocationMap = replacements[methodToVisit.toMethodRef()]
    // A null lookup means this method has no replacements; otherwise the synthetic flag is handed
    // on with the map.
    return invocationMap
        ?.let {
          ReplacementMethodInstrumentor(apiLevel,
              mv,
              methodToVisit,
              it,
              access and Opcodes.ACC_SYNTHETIC != 0)
        }
        ?: mv
  }
}
