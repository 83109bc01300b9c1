/*
 * Buffers each class as a tree while scanning every method's invokedynamic instructions for
 * LambdaMetafactory.metafactory call sites, and records each lambda body whose functional
 * interface has injection specs into the class's shared ClassTransformMetadata. Only at visitEnd,
 * once every method has been seen, does it build a chain of instrumentors from that metadata and
 * replay the buffered class through it. Because of this, the instrumentors can act on lambdas
 * collected from any method of the class, including methods that come later in the class file.
 */
package io.heap.gradle.instrumentation.inspector

import io.heap.gradle.instrumentation.instrumentor.InjectionClassInstrumentor
import io.heap.gradle.instrumentation.instrumentor.ReplacementClassInstrumentor
import io.heap.gradle.services.InstrumentationSpecsService
import io.heap.gradle.util.ClassTransformMetadata
import io.heap.gradle.util.HeapLogger
import io.heap.gradle.util.Method
import io.heap.gradle.util.Type
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Handle
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.Type as AsmType

/*
 * Collects the lambdas of a class that implement interfaces with injection specs, then replays the
 * class through the injection and replacement instrumentors that its metadata calls for.
 */
internal class LambdaClassInspector constructor(
    private val apiLevel: Int,
    private val nextClassVisitor: ClassVisitor,
    private val currentClassName: String,
    private val classTransformMetadata: ClassTransformMetadata,
    private val instrumentationSpecsContainer: InstrumentationSpecsService.ContainerView
) : ClassNode(apiLevel) {

    /**
     * Each handle is compared by equality with an instruction's bootstrap handle, so its tag,
     * owner, name, descriptor and interface flag must all match exactly for a call site to be
     * recognised.
     */
    companion object {
        private val LAMBDA_METAFACTORY_HANDLE = Handle(
            Opcodes.H_INVOKESTATIC,
            "java/lang/invoke/LambdaMetafactory",
            "metafactory",
            "(Ljava/lang/invoke/MethodHandles\$Lookup;" +
                "Ljava/lang/String;" +
                "Ljava/lang/invoke/MethodType;" +
                "Ljava/lang/invoke/MethodType;" +
                "Ljava/lang/invoke/MethodHandle;" +
                "Ljava/lang/invoke/MethodType;" +
                ")" +
                "Ljava/lang/invoke/CallSite;",
            false
        )

        /* Special invocation used by serializable lambda functions */
        private val LAMBDA_ALT_METAFACTORY_HANDLE = Handle(
            Opcodes.H_INVOKESTATIC,
            "java/lang/invoke/LambdaMetafactory",
            "altMetafactory",
            "(Ljava/lang/invoke/MethodHandles\$Lookup;" +
                "Ljava/lang/String;" +
                "Ljava/lang/invoke/MethodType;" +
                "[Ljava/lang/Object;" +
                ")" +
                "Ljava/lang/invoke/CallSite;",
            false
        )
    }

    /**
     * The base visitor from ClassNode is the MethodNode that stores this method, and the wrapper
     * forwards every event to it, so the tree stays complete while call sites are inspected.
     */
    override fun visitMethod(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        val baseMethodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions)

        return object : MethodVisitor(apiLevel, baseMethodVisitor) {
            override fun visitInvokeDynamicInsn(
                name: String?,
                descriptor: String?,
                bootstrapMethodHandle: Handle?,
                vararg bootstrapMethodArguments: Any?
            ) {
                // For a Runnable lambda, the descriptor is ()Ljava/lang/Runnable;, so the
                // interface type is Runnable, argument 0 is the erased method type ()V, and
                // argument 1 is the handle of the synthetic body method.
                if (bootstrapMethodHandle == LAMBDA_METAFACTORY_HANDLE) {
                    val methodReturnType = AsmType.getMethodType(descriptor).returnType
                    val type = Type.from(methodReturnType)
                    val argument0 = bootstrapMethodArguments[0] as AsmType
                    val methodDescriptor = argument0.descriptor
                    val implementedInterface = Method.fromParts(type, name!!, methodDescriptor)
                    val argument1 = bootstrapMethodArguments[1] as Handle
                    val lambdaBodyMethod = Method.from(argument1)

                    // A blocklisted body owner does not drop the lambda outright; it keeps only
                    // the specs whose own allowlist prefixes match that owner.
                    val skipClass = instrumentationSpecsContainer.classPrefixBlocklist
                        .any { lambdaBodyMethod.owner.descriptor.startsWith(it) }

                    val specsGroupedByMethod =
                        instrumentationSpecsContainer.injectionSpecsGroupedByTargetNameMap
                    // Specs are looked up by the interface owner alone, so every spec for that
                    // interface applies, whichever of its methods the lambda implements.
                    val existingSpecs = specsGroupedByMethod[implementedInterface.owner.descriptor]

                    if (existingSpecs != null) {
                        val filteredExistingSpecs =
                            if (skipClass) existingSpecs.filter {
                                it.classPrefixAllowlistList.any { prefix ->
                                    lambdaBodyMethod.owner.descriptor.startsWith(prefix)
                                }
                            } else {
                                existingSpecs
                            }

                        // If no spec survives the filter, nothing is recorded; a second call site
                        // for the same body method overwrites the earlier entry.
                        if (filteredExistingSpecs.isNotEmpty()) {
                            classTransformMetadata.lambdas[lambdaBodyMethod.toMethodRef()] =
                                filteredExistingSpecs.toMutableList()
                        }
                    }
                } else if (bootstrapMethodHandle == LAMBDA_ALT_METAFACTORY_HANDLE) {
                    // Serializable lambdas built through altMetafactory are only logged and never
                    // recorded, so they receive no injection.
                    HeapLogger.debug(
                        "Skipping LambdaMetafactory.altMetafactory in $currentClassName " +
                            "method $name$descriptor."
                    )
                }

                // This forwarding must not be skipped: without it the MethodNode would lose the
                // instruction and the replayed class would be missing it.
                super.visitInvokeDynamicInsn(
                    name, descriptor, bootstrapMethodHandle, *bootstrapMethodArguments
                )
            }
        }
    }

    override fun visitEnd() {
        // Pass the current class visitor to the next.
        var currentClassVisitor: ClassVisitor = nextClassVisitor

        // Apply transformations to this class, if we care about it.
        if (!classTransformMetadata.shouldSkip) {
            // Injection is needed when the class has its own injection specs or when lambdas were
            // just recorded during this pass.
            if (classTransformMetadata.injectionSpecs.isNotEmpty() ||
                classTransformMetadata.lambdas.isNotEmpty()
            ) {
                currentClassVisitor = InjectionClassInstrumentor(
                    apiLevel,
                    currentClassVisitor,
                    currentClassName,
                    classTransformMetadata
                )
            }

            // Wrapping after injection places the replacement instrumentor first in the chain, so
            // during the replay its output flows into the injection instrumentor and then on to
            // the next visitor.
            if (classTransformMetadata.replacements.isNotEmpty()) {
                currentClassVisitor = ReplacementClassInstrumentor(
                    apiLevel,
                    currentClassVisitor,
                    currentClassName,
                    classTransformMetadata
                )
            }
        }

        // Replay the collected class through the chain of class visitors.
        accept(currentClassVisitor)

        super.visitEnd()
    }
}
