package io.heap.gradle.services

import io.heap.gradle.config.HeapConfigExtension
import io.heap.gradle.config.HeapVariantDslExtension
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.api.tasks.Input

internal abstract class ConfigService : BuildService<ConfigService.Params> {
    /**
     * Flag indicating whether Heap is enabled for the build.
     *
     * A variant-level setting takes precedence over the project-level setting.
     */
    @get:Synchronized
    val heapEnabled: Boolean by lazy {
        val heapProjectExtension = parameters.projectExtension.get()
        val heapVariantExtension = parameters.variantExtensions.get()

        val heapEnabledForProject = heapProjectExtension.enabled
        val heapEnabledForVariants = heapVariantExtension.enabledList.get()
        when {
            heapEnabledForVariants.isEmpty() && heapEnabledForProject == null -> {
                // Default to Heap enabled when no value is specified.
                true
            }
            heapEnabledForVariants.isNotEmpty() -> {
                // Uses the first variant-level setting.
                heapEnabledForVariants[0]
            }
            else -> heapEnabledForProject
                    ?: throw IllegalStateException("Unable to find `enabled` setting for Android project. Contact Heap support.")
        }
    }

    abstract class Params : BuildServiceParameters {
        @get:Input
        abstract val projectExtension: Property<HeapConfigExtension>

        @get:Input
        abstract val variantExtensions: Property<HeapVariantDslExtension>
    }
}
