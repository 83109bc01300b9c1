package io.heap.gradle.instrumentation.inspector

import io.heap.gradle.build.InstrumentationSpecProtos
import io.heap.gradle.util.ClassTransformMetadata
import io.heap.gradle.util.Method
import io.heap.gradle.util.Type

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * A ClassVisitor that records, for each method of the visited class, the candidate
 * instrumentation specs whose target has the same method name and descriptor.
 */
class InjectionClassInspector(
  apiLevel: Int,
  nextClassVisitor: ClassVisitor,
  private val currentClassName: String,
  private val classTransformMetadata: ClassTransformMetadata,
  private val candidateInstrumentationSpecs: List<InstrumentationSpecProtos.InstrumentationSpec>,
) : ClassVisitor(apiLevel, nextClassVisitor) {

  private val currentClass: Type? = Type.fromClassDataName(currentClassName)

  override fun visitMethod(
    access: Int,
    name: String?,
    descriptor: String?,
    signature: String?,
    exceptions: Array<out String>?
  ): MethodVisitor {
    // The method always goes on to the next visitor unchanged, so this inspector only records
    // matches and never rewrites code.
    val methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions)

    // A method without a name can't be matched against any spec.
    if (name == null) {
      return methodVisitor
    }
    // The class name couldn't be turned into a type, so no method of it can be matched.
    if (currentClass == null) {
      return methodVisitor
    }

    // The static flag comes from the access bits.
    val method =
      Method.fromParts(currentClass, name, descriptor, access and Opcodes.ACC_STATIC != 0)

    // Only name and descriptor are compared here. The factory has already narrowed candidates by
    // owner type and target kind.
    val instrumentationSpecsForMethod =
      candidateInstrumentationSpecs.filter {
        val instrumentationMethod = Method.from(it.target)
        instrumentationMethod.descriptor == method.descriptor &&
          instrumentationMethod.name == method.name
      }

    if (instrumentationSpecsForMethod.isNotEmpty()) {
      // Methods without a matching spec add no entry. A repeated method ref replaces the earlier
      // list.
      classTransformMetadata.injectionSpecs[method.toMethodRef()] = instrumentationSpecsForMethod.toMutableList()
    }

    return methodVisitor
  }
}
