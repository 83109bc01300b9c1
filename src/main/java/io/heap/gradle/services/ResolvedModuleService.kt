package io.heap.gradle.services

import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * A build service that stores the resolved Heap SDK package
 */
abstract class ResolvedModuleService: BuildService<BuildServiceParameters.None> {
    /**
     * Thread-safe accessors to the [ModuleComponentIdentifier] of the resolved Heap SDK package
     */
    @get:Synchronized
    @set:Synchronized
    var resolvedHeapModule: ModuleComponentIdentifier? = null
}
