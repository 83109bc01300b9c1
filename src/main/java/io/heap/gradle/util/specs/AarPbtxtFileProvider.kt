/*
 * Finds the resolved artifact whose module group and name match the given ones, opens it as a jar,
 * and merges every .pbtxt entry under the fixed instrumentation directory into one spec list. The
 * artifact is chosen once at construction. Loading then parses the matching entries in enumeration
 * order into a single builder, and returns an empty list when no artifact matched.
 */
package io.heap.gradle.util.specs

import com.google.protobuf.TextFormat
import io.heap.gradle.build.InstrumentationSpecProtos
import io.heap.gradle.util.HeapLogger
import java.io.File
import java.util.Collections
import java.util.jar.JarFile
import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.artifacts.result.ResolvedArtifactResult

class AarPbtxtFileProvider(
    resolvedArtifacts: Set<ResolvedArtifactResult>,
    resolvedAutocaptureDepGroup: String,
    resolvedAutocaptureDepName: String
) : PbtxtFileProvider<File> {

    companion object {
        /**
         * All heap-provided .pbtxt files in the heap autocapture sdk aar must be in this directory.
         */
        private const val ENTRY_PREFIX = "com/heapanalytics/android/instrumentation"
    }

    /**
     * Only module components are considered, so project dependencies with the same coordinates are
     * skipped. If several artifacts match, the first in the set's iteration order is used.
     */
    override val pbtxtFileProvider: File? = resolvedArtifacts.firstOrNull { artifact ->
        val componentId = artifact.id.componentIdentifier
        componentId is ModuleComponentIdentifier
                && componentId.group == resolvedAutocaptureDepGroup
                && componentId.module == resolvedAutocaptureDepName
    }?.file

    override fun loadInstrumentationSpecs(): InstrumentationSpecProtos.InstrumentationSpecList {
        HeapLogger.debug("AarPbtxtFileProvider.loadInstrumentationSpecs called: $pbtxtFileProvider")
        val specsBuilder = InstrumentationSpecProtos.InstrumentationSpecList.newBuilder()
        pbtxtFileProvider?.let { aarFile ->
            JarFile(aarFile).use { jar ->
                val entries = jar.entries()
                // Each entry is merged into the same builder, so repeated fields accumulate across
                // entries rather than being replaced.
                Collections.list(entries)
                    .filter { it.name.startsWith(ENTRY_PREFIX) && it.name.endsWith(".pbtxt") }
                    .forEach {
                        HeapLogger.debug("Loading from: ${it.name}")
                        jar.getInputStream(it).use { inputStream ->
                            TextFormat.merge(inputStream.bufferedReader(), specsBuilder)
                        }
                    }
            }
        }
        return specsBuilder.build()
    }
}
