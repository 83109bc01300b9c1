package io.heap.gradle.util.specs

import com.google.protobuf.TextFormat
import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpecList
import io.heap.gradle.dependencyCoordinate
import io.heap.gradle.util.HeapLogger
import io.heap.gradle.util.semver.Semver
import org.gradle.api.artifacts.component.ModuleComponentIdentifier

/**
 * Handles providing the consolidated instrumentation specs that will be used during class
 * instrumentation by the plugin. Only specs whose minimum supported version is at or below the
 * version of the resolved module are included.
 */
class PluginPbtxtFileProvider(override val pbtxtFileProvider: ModuleComponentIdentifier?) :
        PbtxtFileProvider<ModuleComponentIdentifier> {

    override fun loadInstrumentationSpecs(): InstrumentationSpecList {
        HeapLogger.debug("PluginPbtxtFileProvider.loadInstrumentationSpecs called")
        val allSpecs = InstrumentationSpecList.newBuilder()

        val moduleVersion =
            pbtxtFileProvider?.let {
                // A missing identifier or a version that does not parse yields an empty spec list
                // rather than an error.
                Semver.parse(it.version)
            } ?: return allSpecs.build()

        // Filter down to subset of applicable spec versions, using compatability info included in
        // the spec itself. A spec whose minimum supported version is 2.0 should be included
        // when the module version is >= 2.0.
        val consolidatedSpecs = instrumentationSpecsMap[pbtxtFileProvider.dependencyCoordinate()] ?:
                                    return allSpecs.build()
        val minVersionSafeInjectionSpecs =
            consolidatedSpecs.specsList.filter {
                val minVersionString = it.clientSdkCompatibilityInfo.minSupportedVersion
                val minVersion = Semver.parse(minVersionString)

                // A spec whose minimum version does not parse is dropped. For example, module
                // 2.1.0 keeps a spec with minimum 2.0 and drops one with minimum 3.0.
                return@filter minVersion != null && (moduleVersion >= minVersion)
            }
        val minVersionSafeReplacementSpecs =
            consolidatedSpecs.replacementsList.filter {
                val minVersionString = it.clientSdkCompatibilityInfo.minSupportedVersion
                val minVersion = Semver.parse(minVersionString)

                return@filter minVersion != null && (moduleVersion >= minVersion)
            }

        // Blocklists are added regardless of version.
        allSpecs.addAllCallerClassPrefixInvocationBlocklist(consolidatedSpecs
            .callerClassPrefixInvocationBlocklistList)
        allSpecs.addAllClassPrefixBlocklist(consolidatedSpecs.classPrefixBlocklistList)
        allSpecs.addAllSpecs(minVersionSafeInjectionSpecs)
        allSpecs.addAllReplacements(minVersionSafeReplacementSpecs)

        return allSpecs.build()
    }

    companion object {
        private const val legacyClientDependencyCoordinate =
                "com.heapanalytics.android:heap-android-client"
        private const val newClientDependencyCoordinate =
                "io.heap.autocapture:heap-autocapture-view"

        /**
         * The bundled specs are loaded once and cached here as a map keyed by dependency
         * coordinate. This map is then used to do the version filtering.
         */
        private val legacyInstrumentationSpecs =
            preloadInstrumentationSpecs("com.heapanalytics.android", "heap-android-client")
        /**
         * Initializers run in declaration order, so both spec lists must be declared above
         * instrumentationSpecsMap or the map would capture uninitialized values.
         */
        private val newInstrumentationSpecs =
            preloadInstrumentationSpecs("io.heap.autocapture", "heap-autocapture-view")

        /**
         * Keys are "group:name" strings. A module whose coordinate matches neither key gets an
         * empty spec list.
         */
        val instrumentationSpecsMap: Map<String, InstrumentationSpecList> =
                mapOf(
                    legacyClientDependencyCoordinate to legacyInstrumentationSpecs,
                    newClientDependencyCoordinate to newInstrumentationSpecs,
                )

        private fun preloadInstrumentationSpecs(
                dependencyGroup: String,
                dependencyName: String
        ): InstrumentationSpecList {
            // The leading slash resolves from the classpath root, e.g.
            // "/io.heap.autocapture/heap-autocapture-view/consolidated.pbtxt".
            val specsPath = "/$dependencyGroup/$dependencyName/consolidated.pbtxt"
            val specsBuilder = InstrumentationSpecList.newBuilder()

            // A missing resource leaves the builder empty. A malformed file makes TextFormat.merge
            // throw while the companion is initialised.
            this::class.java
                .getResourceAsStream(specsPath)
                ?.bufferedReader()
                ?.use { TextFormat.merge(it, specsBuilder) }

            return specsBuilder.build()
        }
    }
}
