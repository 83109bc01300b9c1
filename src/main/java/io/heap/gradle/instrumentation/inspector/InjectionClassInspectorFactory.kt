/*
 * Decides which classes get instrumented and creates the inspector that records matching specs per
 * method. isInstrumentable first applies the params' eligibility check. It then needs a loaded
 * specs container and a non-empty candidate list for the class. createClassVisitor computes the
 * same candidates again with the same helper. It passes them, with the class's
 * ClassTransformMetadata from the transform data service, to InjectionClassInspector, which fills
 * that metadata while the class is visited. Spec lookup is keyed by JVM type descriptor.
 */
package io.heap.gradle.instrumentation.inspector

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData

import io.heap.gradle.build.InstrumentationSpecProtos
import io.heap.gradle.services.InstrumentationSpecsService
import io.heap.gradle.util.Type

import org.objectweb.asm.ClassVisitor

internal abstract class InjectionClassInspectorFactory :
  AsmClassVisitorFactory<InspectorParams> {

  /**
   * A null container counts as "no specs", so the class is skipped rather than failing here.
   */
  override fun isInstrumentable(classData: ClassData): Boolean =
    parameters.get().let { params ->
      if (!params.canHeapInspect(classData)) return@let false
      params.instrumentationSpecsService
        .get()
        .containerView
        ?.let { getInjectionsForClassData(classData, it).isNotEmpty() }
        ?: false
    }

  override fun createClassVisitor(
    classContext: ClassContext,
    nextClassVisitor: ClassVisitor,
  ): ClassVisitor {
    val params = parameters.get()
    val transformDataService = params.transformDataService.get()
    val variantName = params.variantName.get()
    val instrumentationSpecsService = params.instrumentationSpecsService.get()
    val projectPath = params.projectPath.get()
    // A null container at this point throws, naming the project path and variant, instead of
    // building an inspector with no specs.
    val instrumentationSpecsContainer = instrumentationSpecsService.containerView
      ?: throw IllegalStateException(
        "Heap: Failed to load instrumentation specs for $projectPath:$variantName.",
      )
    val candidateInstrumentationSpecs =
      getInjectionsForClassData(classContext.currentClassData, instrumentationSpecsContainer)
    // The metadata object is fetched by class name, and the inspector writes its per-method
    // matches into its injectionSpecs map.
    return InjectionClassInspector(
      apiLevel = instrumentationContext.apiVersion.get(),
      nextClassVisitor = nextClassVisitor,
      currentClassName = classContext.currentClassData.className,
      classTransformMetadata =
        transformDataService.getClassTransformMetadata(classContext.currentClassData.className),
      candidateInstrumentationSpecs = candidateInstrumentationSpecs,
    )
  }

  /**
   * Collects the specs that may apply to the class: implementations of its interfaces,
   * overrides of its superclasses and methods of the class itself. Blocklisted classes only
   * keep the specs that allowlist them.
   */
  private fun getInjectionsForClassData(
    classData: ClassData,
    instrumentationSpecsContainer: InstrumentationSpecsService.ContainerView,
  ): List<InstrumentationSpecProtos.InstrumentationSpec> {
    val instrumentationSpecsGrouped =
      instrumentationSpecsContainer.injectionSpecsGroupedByTargetNameMap
    val currentType = Type.fromClassDataName(classData.className)
    // The blocklist is a descriptor prefix match. For example, "Lfoo/Bar;" is blocklisted by
    // prefix "Lfoo/". A null currentType is never blocklisted.
    val blockListed = instrumentationSpecsContainer.classPrefixBlocklist.any {
      currentType?.descriptor?.startsWith(it) ?: false
    }

    // Interface types only contribute IMPLEMENTATIONS specs, superclasses only OVERRIDES, and the
    // class itself only METHOD. A blocklisted class keeps a spec only if that spec allowlists it.
    val injectionSpecsForInterfaces = classData.interfaces.flatMap {
      val jvmType = Type.fromClassDataName(it)
      instrumentationSpecsGrouped[jvmType?.descriptor]?.filter { spec ->
        spec.target.kindCase ==
          InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase.IMPLEMENTATIONS &&
          (!blockListed || isAllowListed(spec, currentType))
      } ?: emptyList()
    }

    val injectionSpecsSuperClasses = classData.superClasses.flatMap {
      val jvmType = Type.fromClassDataName(it)
      instrumentationSpecsGrouped[jvmType?.descriptor]?.filter { spec ->
        spec.target.kindCase ==
          InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase.OVERRIDES &&
          (!blockListed || isAllowListed(spec, currentType))
      } ?: emptyList()
    }

    val injectionSpecsForClass =
      instrumentationSpecsGrouped[currentType?.descriptor]?.filter { spec ->
        spec.target.kindCase ==
          InstrumentationSpecProtos.InstrumentationSpec.TargetSpec.KindCase.METHOD &&
          (!blockListed || isAllowListed(spec, currentType))
      } ?: emptyList()

    // Results are ordered interface specs first, then superclass specs, then the class's own
    // specs.
    return injectionSpecsForInterfaces + injectionSpecsSuperClasses + injectionSpecsForClass
  }

  /**
   * Returns true when the type's descriptor starts with any of the spec's allowlist prefixes. An
   * empty allowlist or a null type gives false.
   */
  private fun isAllowListed(
    spec: InstrumentationSpecProtos.InstrumentationSpec,
    type: Type?,
  ): Boolean =
    spec.classPrefixAllowlistList.any { prefix ->
      type?.descriptor?.startsWith(prefix) ?: false
    }
}
