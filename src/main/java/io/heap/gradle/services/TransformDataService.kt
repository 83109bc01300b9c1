package io.heap.gradle.services

import io.heap.gradle.util.ClassTransformMetadata
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Build-scoped service that stores transform metadata for classes.
 */
internal abstract class TransformDataService : BuildService<BuildServiceParameters.None> {

    /**
     * A backing map of project classes with metadata.
     */
    @get:Synchronized
    @set:Synchronized
    var transformClassData: MutableMap<String, ClassTransformMetadata> = mutableMapOf()

    /**
     * Returns the transform metadata stored for the given class, registering an empty entry when
     * none exists yet.
     *
     * @param className The class for which transform metadata should be provided.
     * @return The [ClassTransformMetadata] for the given class.
     */
    @Synchronized
    fun getClassTransformMetadata(className: String): ClassTransformMetadata {
        return transformClassData[className]
            ?: ClassTransformMetadata().also { metadata ->
                if (!transformClassData.containsKey(className)) {
                    transformClassData[className] = metadata
                }
            }
    }
}
