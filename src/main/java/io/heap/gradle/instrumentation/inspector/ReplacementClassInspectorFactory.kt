/*
 * Plugs the replacement inspector into the Android Gradle Plugin's ASM pipeline. isInstrumentable
 * first narrows the classes, and createClassVisitor then builds a ReplacementClassInspector for
 * each accepted class from the injected parameters.
 */
package io.heap.gradle.instrumentation.inspector

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData

import io.heap.gradle.services.InstrumentationSpecsService

import org.objectweb.asm.ClassVisitor

internal abstract class ReplacementClassInspectorFactory : AsmClassVisitorFactory<InspectorParams> {
    override fun isInstrumentable(classData: ClassData): Boolean {
        val params = parameters.get()
        if (!params.canHeapInspect(classData))
            return false
        val instrumentationSpecsService : InstrumentationSpecsService = params.instrumentationSpecsService.get()
        // Without a specs container the class is simply skipped here, whereas createClassVisitor
        // throws in the same case.
        val instrumentationSpecsContainer = instrumentationSpecsService.containerView ?: return false
        // Dotted names become slash form, e.g. "com.example.Foo" to "com/example/Foo", to match
        // blocklist prefixes; the inspector checks the same blocklist again per method.
        return instrumentationSpecsContainer.callerClassPrefixInvocationBlocklist.none { excludedClassPrefix ->
            classData.className.replace(".", "/").startsWith(excludedClassPrefix)
        }
    }

    override fun createClassVisitor(
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor
    ): ClassVisitor {
        val params = parameters.get()
        val variantName: String = params.variantName.get()
        val instrumentationSpecsService: InstrumentationSpecsService = params.instrumentationSpecsService.get()
        val projectPath: String = params.projectPath.get()

        val instrumentationSpecsContainer = instrumentationSpecsService.containerView
            ?: throw IllegalStateException("Heap: Failed to find instrumentation specs container for $projectPath:$variantName.")

        val transformDataService = params.transformDataService.get()
        // The inspector writes its replacements into this per-class object from
        // transformDataService.
        val classTransformMetadata = transformDataService.getClassTransformMetadata(classContext.currentClassData.className)

        // This ASM API level is passed to the class visitor and to every method visitor it
        // creates.
        val apiVersion = instrumentationContext.apiVersion.get()

        return ReplacementClassInspector(
            apiLevel = apiVersion,
            nextClassVisitor = nextClassVisitor,
            classTransformMetadata = classTransformMetadata,
            instrumentationSpecsContainer = instrumentationSpecsContainer,
            classContext = classContext
        )
    }
}
