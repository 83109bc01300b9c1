/*
 * Plugs the lambda inspector into the Android Gradle transform pipeline by implementing
 * AsmClassVisitorFactory. The pipeline calls isInstrumentable to filter classes and then
 * createClassVisitor to build, for each class it keeps, an inspector that is fed with the shared
 * specs container and with that class's transform metadata from TransformDataService.
 */
package io.heap.gradle.instrumentation.inspector

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import io.heap.gradle.services.InstrumentationSpecsService
import io.heap.gradle.services.TransformDataService
import org.objectweb.asm.ClassVisitor

/*
 * Creates a [LambdaClassInspector] for each class that Heap can inspect while an instrumentation
 * specs container is available.
 */
internal abstract class LambdaClassInspectorFactory : AsmClassVisitorFactory<InspectorParams> {
    /**
     * A class is accepted only if Heap may inspect it and the specs service has already loaded a
     * container view.
     */
    override fun isInstrumentable(classData: ClassData): Boolean {
        val params = parameters.get()
        if (!params.canHeapInspect(classData)) { return false }
        val instrumentationSpecsService = params.instrumentationSpecsService.get()
        return instrumentationSpecsService.containerView != null
    }

    override fun createClassVisitor(
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor
    ): ClassVisitor {
        val params = parameters.get()
        val variantName = params.variantName.get()
        val instrumentationSpecsService = params.instrumentationSpecsService.get()
        val projectPath = params.projectPath.get()

        // The container was checked in isInstrumentable, but it is fetched again here and a
        // missing one is reported with the project path and variant name.
        val instrumentationSpecsContainer = instrumentationSpecsService.containerView
            ?: throw IllegalStateException(
                "Heap: Failed to find instrumentation specs container for " +
                    "$projectPath:$variantName."
            )

        val transformDataService = params.transformDataService.get()

        // Metadata is looked up by class name, so the inspector writes lambdas into the same
        // shared record that the later instrumentors read.
        return LambdaClassInspector(
            instrumentationContext.apiVersion.get(),
            nextClassVisitor,
            classContext.currentClassData.className,
            transformDataService.getClassTransformMetadata(classContext.currentClassData.className),
            instrumentationSpecsContainer
        )
    }
}
