package io.heap.gradle.util.specs

import com.android.build.api.variant.Variant
import com.google.protobuf.TextFormat
import io.heap.gradle.build.InstrumentationSpecProtos
import io.heap.gradle.util.HeapGradleException
import io.heap.gradle.util.HeapLogger
import java.io.File

/**
 * Represents the .pbtxt file of custom instrumentation specs provided by the developer.
 * This is specified through a build config field key-value pair in the project.
 */
class CustomSpecsPbtxtFileProvider (variant: Variant) : PbtxtFileProvider<String> {

    companion object {
        /**
         * The key that will be used to specify a path to a .pbtxt file in the user's project for
         * custom instrumentation specs. This must be a BuildConfigField of type String with a
         * value that is the path to the .pbtxt file.
         */
        private const val CUSTOM_INSTRUMENTATION_SPECS_BUILD_CONFIG_KEY = "heap_custom_instrumentation_specs"
    }

    override val pbtxtFileProvider: String?

    init {
        // Null build config fields or a missing key both leave pbtxtFileProvider null, so no
        // custom specs are loaded.
        val customSpecsField = variant
            .buildConfigFields?.get()
            ?.get(CUSTOM_INSTRUMENTATION_SPECS_BUILD_CONFIG_KEY)

        pbtxtFileProvider = if (customSpecsField != null) {
            // A declared type other than "String" fails the build instead of ignoring the field.
            if (customSpecsField.type != "String") {
                throw HeapGradleException("Heap: $CUSTOM_INSTRUMENTATION_SPECS_BUILD_CONFIG_KEY must be a string.")
            }
            // The cast relies on the type check above. The field value is a source literal, so a
            // path written as "specs.pbtxt" including its quotes becomes specs.pbtxt.
            val customSpecsPath = customSpecsField.value as String
            // Need to remove double quotes from customSpecsPath value.
            customSpecsPath.removePrefix("\"").removeSuffix("\"")
        } else {
            null
        }
    }

    override fun loadInstrumentationSpecs(): InstrumentationSpecProtos.InstrumentationSpecList {
        HeapLogger.debug("CustomSpecsPbtxtFileProvider.loadInstrumentationSpecs called")
        val specsBuilder = InstrumentationSpecProtos.InstrumentationSpecList.newBuilder()
        pbtxtFileProvider?.let { specsFilePath ->
            val customSpecsFile = File(specsFilePath)
            // A configured but absent file fails the build. A relative path resolves against the
            // process working directory.
            if (!customSpecsFile.exists()) {
                throw HeapGradleException("Heap: ${customSpecsFile.absolutePath} for build config field $CUSTOM_INSTRUMENTATION_SPECS_BUILD_CONFIG_KEY does not exist.")
            }
            customSpecsFile.inputStream().use { inputStream ->
                TextFormat.merge(inputStream.bufferedReader(), specsBuilder)
            }
        }
        // Returns an empty list when no custom specs path is configured.
        return specsBuilder.build()
    }
}
