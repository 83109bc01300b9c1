/*
 * Tests the first action of the package task, which writes the class lines of the R8 mapping into
 * the resource JAR as an extra entry. minifiedApp configures a release build with minify on and
 * writes a small mapping where the R8 task declares it. writeJar and readJar create and inspect
 * JARs. runFirstAction runs only that first action inside a build operation. The tests cover the
 * entry's content, repeated runs, a second JAR input that must stay untouched, and variants with
 * no mapping or a deleted one.
 */
package io.heap.gradle

import com.android.build.gradle.internal.tasks.MergeJavaResourceTask
import com.android.build.gradle.internal.tasks.R8Task
import io.heap.gradle.example.Host
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import java.util.zip.ZipEntry
import org.gradle.api.Project

/** The plugin's action before packaging, run as the host runs a task's actions. */
class PackagingTest {
    /**
     * Path of the entry that receives the mapping's class lines.
     */
    private val mappings = "com/heapanalytics/android/internal/heap_class_mappings.txt"
    /**
     * Marker entry. The second test shows that only the JAR containing it is rewritten.
     */
    private val magic = "com/heapanalytics/android/internal/EventProtos.java"

    private fun minifiedApp(dir: File): Pair<Project, R8Task> {
        val app = TestApp(dir)
        val project = app.project(app.script(android = "buildTypes { release { minifyEnabled true } }"))
        val r8 = project.tasks.getByName("minifyReleaseWithR8") as R8Task
        // The header comment and the indented member lines are not expected in the entry; only the
        // two class lines are.
        r8.mappingFile.get().asFile.apply { parentFile.mkdirs() }.writeText("""
            # compiler: R8
            com.example.app.Main -> a.a:
                void onCreate(android.os.Bundle) -> onCreate
                int count -> b
            com.example.app.Other -> a.b:
        """.trimIndent() + "\n")
        return project to r8
    }

    private fun writeJar(file: File, entries: Map<String, String>, manifest: Boolean = true) {
        file.parentFile.mkdirs()
        // With a manifest, the JAR carries a Created-By attribute that readJar returns, showing
        // whether the manifest survives a rewrite.
        val out = if (manifest) JarOutputStream(file.outputStream(), Manifest().apply { mainAttributes.putValue("Manifest-Version", "1.0"); mainAttributes.putValue("Created-By", "test") }) else JarOutputStream(file.outputStream())
        out.use { jar -> entries.forEach { (name, text) -> jar.putNextEntry(ZipEntry(name)); jar.write(text.toByteArray()); jar.closeEntry() } }
    }

    /**
     * Returns Created-By (null without a manifest), the entry names in stored order, and the
     * mapping entry's text, or null when it is absent.
     */
    private fun readJar(file: File) = JarFile(file).use { jar ->
        Triple(jar.manifest?.mainAttributes?.getValue("Created-By"), jar.entries().asSequence().map { it.name }.toList(),
            jar.getJarEntry(mappings)?.let { jar.getInputStream(it).readBytes().decodeToString() })
    }

    private fun runFirstAction(project: Project, taskName: String) {
        val task = project.tasks.getByName(taskName)
        // Only the first action runs; the rest of packaging does not run here.
        Host.run(project, task) { task.actions.first().execute(task) }
    }

    @Test
    fun `writes the mapping's class lines into the resource JAR`(@TempDir dir: File) {
        val (project, r8) = minifiedApp(dir)
        val resources = r8.outputResources.get().asFile
        writeJar(resources, mapOf(magic to "// marker", "META-INF/services/x" to "y"))
        runFirstAction(project, "packageRelease")
        val (createdBy, names, text) = readJar(resources)
        assertEquals("test", createdBy)
        // The manifest comes first, then the original entries in order, with the new entry
        // appended last.
        assertEquals(listOf("META-INF/MANIFEST.MF", magic, "META-INF/services/x", mappings), names)
        // Only the two class lines reach the entry, each ending with a newline.
        assertEquals("com.example.app.Main -> a.a:\ncom.example.app.Other -> a.b:\n", text)

        // Run again: the entry is replaced, not added twice.
        runFirstAction(project, "packageRelease")
        // The comparison uses the first run's values, manifest attribute included.
        assertEquals(Triple("test", names, text), readJar(resources))
    }

    @Test
    fun `with several JAR inputs only the one with the SDK's marker entry is rewritten`(@TempDir dir: File) {
        val (project, r8) = minifiedApp(dir)
        writeJar(r8.outputResources.get().asFile, mapOf(magic to "// marker"))
        val other = File(dir, "other.jar").also { writeJar(it, mapOf("other.txt" to "x")) }
        val before = other.readBytes()
        // Declaring other.jar as an extra input gives the action a second JAR, one without the
        // marker.
        project.tasks.getByName("packageRelease").inputs.file(other)
        runFirstAction(project, "packageRelease")
        assertEquals("com.example.app.Main -> a.a:\ncom.example.app.Other -> a.b:\n", readJar(r8.outputResources.get().asFile).third)
        // Byte-for-byte equality shows the other JAR was not rewritten at all.
        assertEquals(before.toList(), other.readBytes().toList())
    }

    @Test
    fun `a variant without a mapping file, or whose file is missing, gets no mappings entry`(@TempDir dir: File) {
        // The default debug variant is not minified, so the JAR to rewrite here is the merge
        // task's output.
        val project = TestApp(dir).project()
        val resources = (project.tasks.getByName("mergeDebugJavaResource") as MergeJavaResourceTask).outputFile.get().asFile
        // Without a manifest, the expected names list holds only the marker.
        writeJar(resources, mapOf(magic to "// marker"), manifest = false)
        runFirstAction(project, "packageDebug")
        val (_, names, text) = readJar(resources)
        assertEquals(listOf(magic), names)
        assertEquals(null, text)
        assertFalse(names.contains(mappings))

        // A variant whose mapping file was not written gets no entry either.
        val (release, r8) = minifiedApp(File(dir, "release"))
        // Deleting the mapping leaves a variant that has an R8 task but no file to read.
        r8.mappingFile.get().asFile.delete()
        writeJar(r8.outputResources.get().asFile, mapOf(magic to "// marker"), manifest = false)
        runFirstAction(release, "packageRelease")
        assertEquals(listOf(magic), readJar(r8.outputResources.get().asFile).second)
    }
}
