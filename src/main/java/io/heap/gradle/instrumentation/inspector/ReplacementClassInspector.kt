/*
 * Walks each method of a class with ASM and records, in the shared ClassTransformMetadata, which
 * replacement spec applies to each matching call instruction. Every method gets a wrapping
 * MethodVisitor. It gathers the caller's annotations first. Then, for each call, it checks the
 * call owner's class, superclasses and interfaces against each spec's target, applies any spec
 * application rule, and keeps the highest-precedence match. All instructions are still forwarded
 * unchanged to the next visitor, so the bytecode passes through as is. Results are keyed by the
 * caller's method ref with its annotations stripped.
 */
package io.heap.gradle.instrumentation.inspector

import com.android.build.api.instrumentation.ClassContext

import io.heap.gradle.build.InstrumentationSpecProtos.MethodRef
import io.heap.gradle.build.TransformDataProtos.InvocationInstruction
import io.heap.gradle.services.InstrumentationSpecsService
import io.heap.gradle.util.ClassTransformMetadata
import io.heap.gradle.util.HeapGradleException
import io.heap.gradle.util.HeapLogger
import io.heap.gradle.util.Method
import io.heap.gradle.util.Type
import io.heap.gradle.util.filters.SpecApplicator

import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * A class inspector which records, in the [ClassTransformMetadata], each method invocation that
 * matches an invocation replacement spec, keyed by the calling method.
 */
internal class ReplacementClassInspector(
    private val apiLevel: Int,
    nextClassVisitor: ClassVisitor,
    val classTransformMetadata: ClassTransformMetadata,
    val instrumentationSpecsContainer: InstrumentationSpecsService.ContainerView,
    val classContext: ClassContext
) : ClassVisitor(apiLevel, nextClassVisitor) {

    /**
     * When this is null, visitMethod hands back the downstream visitor unwrapped, so no call in
     * the class is recorded.
     */
    private val currentClass = Type.fromClassDataName(classContext.currentClassData.className)

    override fun visitMethod(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor? {
        // The downstream visitor is obtained before any check, so every early return still chains
        // to it and the method stays in the output.
        val mv = super.visitMethod(access, name, descriptor, signature, exceptions)
        if (currentClass == null)
            return mv

        // Skip blocked classes
        if (instrumentationSpecsContainer.callerClassPrefixInvocationBlocklist.any { excludedClassPrefix ->
            currentClass.descriptor.startsWith(excludedClassPrefix)
        }
        ) return mv

        if (name == null)
            return mv

        // callerMethod is mutable: visitAnnotation below adds each method annotation to it.
        val callerMethod = Method.fromParts(
            owner = currentClass,
            name = name,
            descriptor = descriptor
        )

        return object : MethodVisitor(apiLevel, mv) {
            // Lazy, so the ref is first built at a call instruction; ASM delivers method
            // annotations before code instructions, so the annotations are already on callerMethod
            // and reach the spec filters.
            private val callerMethodRef: MethodRef by lazy {
                callerMethod.toMethodRef(includeAnnotations = true)
            }
            private val applier by lazy {
                // Built only when a candidate spec carries an application rule, from this class's
                // data and the annotated caller ref.
                SpecApplicator(classContext.currentClassData, callerMethodRef)
            }

            override fun visitAnnotation(
                descriptor: String?,
                visible: Boolean
            ): AnnotationVisitor {
                HeapLogger.trace("Visiting annotation: $descriptor.")
                val type = Type.fromDescriptor(descriptor)
                callerMethod.addAnnotation(type)
                return super.visitAnnotation(descriptor, visible)
            }

            override fun visitMethodInsn(
                opcode: Int,
                owner: String?,
                name: String?,
                descriptor: String?,
                isInterface: Boolean
            ) {
                // We skip all invokespecial instructions (super( and this( calls).
                if (owner == null || name == null || descriptor == null) {
                    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                    return
                }
                // Candidates are looked up by name plus descriptor, e.g.
                // "getString(I)Ljava/lang/String;"; if no spec shares that key, the call is
                // forwarded without recording.
                val candidateReplacementSpecs =instrumentationSpecsContainer
                    .replacementSpecsGroupedByNameAndDescriptor[name + descriptor] ?: run {
                    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                    return
                }
                // INVOKESPECIAL calls (constructors, super and private calls) are never recorded,
                // only forwarded at the end.
                if (opcode != Opcodes.INVOKESPECIAL) {
                    val method = Method.fromParts(
                        owner = Type.fromInternalName(owner)!!,
                        name = name,
                        descriptor = descriptor
                    )

                    // Build the current invocation instruction
                    val invocationInstruction = InvocationInstruction.newBuilder()
                        .setOpcode(opcode)
                        .setMethodOwner(method.owner.internalName)
                        .setMethodName(method.name)
                        .setMethodDescriptor(method.descriptor)
                        .build()

                    // Skip instructions already recorded for this method
                    val map = classTransformMetadata.replacements[callerMethodRef.withoutAnnotations()]
                    // The key drops annotations, as does the getOrPut below; an instruction
                    // already mapped for this caller keeps its first resolved spec.
                    if (map != null && invocationInstruction in map) {
                        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                        return
                    }

                    // loadClassData takes dotted names, e.g. "android/app/Activity" becomes
                    // "android.app.Activity"; an owner that cannot be loaded leaves the call
                    // unrecorded.
                    val ownerJavaClassName = owner.replace("/", ".")
                    val ownerClassData = classContext.loadClassData(ownerJavaClassName) ?: run {
                        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                        return
                    }

                    // A spec targeting a supertype matches calls made through a subclass owner,
                    // since the owner's class, superclasses and interfaces all become candidate
                    // targets.
                    val allPossibleInvokingClasses = ownerClassData.run {
                        listOf(className) + superClasses + interfaces
                    }

                    val allPossibleMatchingMethods = allPossibleInvokingClasses.map {
                        Method.fromParts(
                            owner = Type.fromClassDataName(it)!!,
                            name = name,
                            descriptor = descriptor
                        ).toMethodRef()
                    }.toSet()

                    // A spec survives only if its target equals one of the candidate refs, i.e.
                    // same name and descriptor on one of those types.
                    val typeValidatedReplacementSpecs = candidateReplacementSpecs.filter {
                        allPossibleMatchingMethods.any { type -> type == it.target }
                    }

                    // Specs without an application rule always pass; the rest pass only if the
                    // applier accepts the rule for this caller.
                    val specValidatedReplacementSpecs = typeValidatedReplacementSpecs.filter {
                        !it.hasSpecApplicationRule() || applier.testSpecFiltersAgainstInstruction(
                            it.specApplicationRule,
                        )
                    }

                    // Highest precedenceOrder comes first.
                    val replacementSpecsValidatedForThisMethod = specValidatedReplacementSpecs
                        .sortedByDescending { it.precedenceOrder }

                    if (replacementSpecsValidatedForThisMethod.isEmpty()) {
                        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                        return
                    }

                    // Only the top two are compared: orders 5,5 fail the build with
                    // HeapGradleException, while 7,5,5 resolve to the 7.
                    if (replacementSpecsValidatedForThisMethod.size > 1) {
                        val first = replacementSpecsValidatedForThisMethod[0]
                        val second = replacementSpecsValidatedForThisMethod[1]
                        if (first.precedenceOrder == second.precedenceOrder)
                            throw HeapGradleException("Two valid replacement specs for $invocationInstruction have matching precedence numbers. Please check the instrumentation specs. (first = $first; second = $second).")
                    }

                    // If we have multiple replacement specs, only take the one with the highest
                    // precedence.
                    val resolvedReplacementSpec = replacementSpecsValidatedForThisMethod.first()

                    // Add this method instruction to the replacement map.
                    val callerMethodMap = classTransformMetadata.replacements
                        .getOrPut(callerMethodRef.withoutAnnotations()) { mutableMapOf() }

                    // Identical invocations within a method share one entry.
                    callerMethodMap[invocationInstruction] = resolvedReplacementSpec
                }

                // Reached after recording, and directly for INVOKESPECIAL, so the instruction
                // itself is never altered.
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            }
        }
    }

    /**
     * Strips method annotations so one caller maps to one key whatever annotations it carries;
     * used for both lookup and insertion.
     */
    fun MethodRef.withoutAnnotations() : MethodRef {
        return this.toBuilder().clearMethodAnnotations().build()
    }
}
