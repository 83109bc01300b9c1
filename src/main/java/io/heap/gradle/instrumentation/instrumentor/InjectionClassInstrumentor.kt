/*
 * Hands each visited method to an InjectionMethodInstrumentor when the transform metadata holds
 * injection or lambda specs for it. Otherwise it returns the downstream visitor unchanged. The
 * method reference, built from class type, name, descriptor and static flag, keys both spec maps.
 */
package io.heap.gradle.instrumentation.instrumentor

import io.heap.gradle.util.ClassTransformMetadata
import io.heap.gradle.util.Method
import io.heap.gradle.util.Type
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Visits a class/interface (partially)
 */
class InjectionClassInstrumentor(
    private val apiLevel: Int,
    nextClassVisitor: ClassVisitor,
    currentClassName: String,
    private val classTransformMetadata: ClassTransformMetadata
) : ClassVisitor(apiLevel, nextClassVisitor) {

  private val currentType = Type.fromClassDataName(currentClassName)

  override fun visitMethod(access: Int,
                           name: String?,
                           descriptor: String?,
                           signature: String?,
                           exceptions: Array<String>?): MethodVisitor {
    val mv = super.visitMethod(access, name, descriptor, signature, exceptions)

    // A missing name or unparsed class type leaves the method uninstrumented.
    name ?: return mv
    currentType ?: return mv

    val isStatic = access and Opcodes.ACC_STATIC != 0
    val method = Method.fromParts(currentType, name, descriptor, isStatic)

    // Collect both normal and lambda instrumentation specs, which we'll process the same way.
    val plainVanillaSpecs = classTransformMetadata.injectionSpecs[method.toMethodRef()] ?: listOf()
    val lambdaSpecs = classTransformMetadata.lambdas[method.toMethodRef()] ?: listOf()
    // Normal specs come first, then lambda specs; a method in both maps gets all of them.
    val allInjectionSpecs = plainVanillaSpecs + lambdaSpecs
    if (allInjectionSpecs.isEmpty()) return mv

    // The synthetic flag becomes isLambda, which makes specs capturing argument 0 or this get
    // skipped.
    return InjectionMethodInstrumentor(apiLevel,
        mv,
        method,
        allInjectionSpecs,
        access and Opcodes.ACC_SYNTHETIC != 0)
  }
}
