package io.heap.gradle.services

import io.heap.gradle.build.InstrumentationSpecProtos
import io.heap.gradle.util.specs.cache.InstrumentationSpecsContainerCache
import io.heap.gradle.util.specs.cache.toProtoView
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.api.tasks.Input

internal abstract class InstrumentationSpecsService :
    BuildService<InstrumentationSpecsService.Params> {

    @get:Synchronized
    val containerView: ContainerView? by lazy {
        parameters.instrumentationSpecsContainer.orNull?.toProtoView()
    }

    abstract class Params : BuildServiceParameters {
        @get:Input
        abstract val instrumentationSpecsContainer: Property<InstrumentationSpecsContainerCache>
    }

    /**
     * The data from the [InstrumentationSpecsContainerCache] in a protobuf compatible form.
     */
    data class ContainerView(
        val injectionSpecsGroupedByTargetNameMap:
            Map<String, List<InstrumentationSpecProtos.InstrumentationSpec>>,
        val replacementSpecsGroupedByNameAndDescriptor:
            Map<String, List<InstrumentationSpecProtos.InvocationReplacementSpec>>,
        val classPrefixBlocklist: List<String>,
        val callerClassPrefixInvocationBlocklist: List<String>
    )
}
