package io.heap.gradle.services

import io.heap.gradle.util.HeapLogger
import java.io.File
import java.util.jar.JarFile

internal object SignedJarClassScanner {

    /**
     * Returns the fully-qualified class names contained within the given JAR when it contains
     * JAR signature metadata; otherwise returns an empty set.
     */
    fun classesInSignedJar(file: File): Set<String> {
        if (!file.isFile || !file.extension.equals("jar", ignoreCase = true)) {
            return emptySet()
        }

        return try {
            JarFile(file, false).use { jar ->
                var hasSignatureFile = false
                var hasSignatureBlock = false
                val classNames = linkedSetOf<String>()

                val entries = jar.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    if (entry.isDirectory) continue
                    val entryName = entry.name
                    val upperName = entryName.uppercase()
                    if (upperName.startsWith("META-INF/")) {
                        val fileName = upperName.substringAfterLast('/')
                        if (fileName.endsWith(".SF")) {
                            hasSignatureFile = true
                        }
                        if (
                            fileName.endsWith(".RSA") ||
                            fileName.endsWith(".DSA") ||
                            fileName.endsWith(".EC") ||
                            fileName.startsWith("SIG-")
                        ) {
                            hasSignatureBlock = true
                        }
                    }
                    if (
                        entryName.endsWith(".class") &&
                        !entryName.startsWith("META-INF/versions/") &&
                        entryName != "module-info.class"
                    ) {
                        classNames.add(normalizeClassName(entryName))
                    }
                }

                if (hasSignatureFile && hasSignatureBlock) {
                    HeapLogger.debug(
                        "Signed dependency JAR detected: ${file.name}. Skipping Heap " +
                            "instrumentation for ${classNames.size} classes."
                    )
                    classNames
                } else {
                    emptySet()
                }
            }
        } catch (e: Exception) {
            HeapLogger.debug(
                "Unable to inspect dependency JAR ${file.absolutePath} for signature metadata: ${e.message}"
            )
            emptySet()
        }
    }

    fun normalizeClassName(className: String): String =
        className.removeSuffix(".class").replace('/', '.')
}
