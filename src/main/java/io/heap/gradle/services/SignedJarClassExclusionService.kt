package io.heap.gradle.services

import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.api.tasks.Classpath

/**
 * Build-scoped service that tracks classes originating from signed dependency JARs so that they
 * can be excluded from instrumentation.
 */
internal abstract class SignedJarClassExclusionService :
    BuildService<SignedJarClassExclusionService.Parameters>,
    AutoCloseable {

    private val excludedClassNames: Set<String> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        parameters.candidateArtifacts.files
            .asSequence()
            .filter { it.isFile && it.extension.equals("jar", ignoreCase = true) }
            .flatMap { SignedJarClassScanner.classesInSignedJar(it).asSequence() }
            .toHashSet()
    }

    fun excludes(className: String): Boolean =
        excludedClassNames.contains(SignedJarClassScanner.normalizeClassName(className))

    override fun close() {
        // Nothing to release.
    }

    interface Parameters : BuildServiceParameters {
        @get:Classpath
        val candidateArtifacts: ConfigurableFileCollection
    }
}
