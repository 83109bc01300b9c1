package io.heap.gradle

import io.heap.gradle.example.Host
import io.heap.gradle.example.methods
import java.io.File
import org.gradle.api.Project

/** An app project as a user writes it, with the stand-in SDK repository, run through [Host]. */
class TestApp(val dir: File) {
    companion object {
        val sdkRepo = File(System.getProperty("heap.sdkRepo", "target/sdk-repo")).absoluteFile
        const val VIEW_SDK = "implementation 'io.heap.autocapture:heap-autocapture-view:1.0.0'"
    }

    fun script(dependencies: String = VIEW_SDK, android: String = "", more: String = "") = """
        apply plugin: 'com.android.application'
        apply plugin: 'io.heap.gradle'
        repositories { maven { url '${sdkRepo.toURI()}' } }
        android {
            namespace 'com.example.app'
            compileSdk 34
            defaultConfig { minSdk 21 }
            $android
        }
        dependencies { $dependencies }
        $more
    """.trimIndent()

    /** Writes build.gradle, then configures and evaluates the project. */
    fun project(script: String = script()): Project {
        File(dir.apply { mkdirs() }, "build.gradle").writeText(script)
        return Host.evaluate(Host.project(dir, "app"))
    }

    /** Compiles [sources] (class name to Java source) and runs the variant's ASM transform on them. */
    fun instrument(project: Project, sources: Map<String, String>, variant: String = "debug"): Classes {
        val src = File(dir, "src/main/java")
        sources.forEach { (name, code) -> File(src, name.replace('.', '/') + ".java").apply { parentFile.mkdirs(); writeText(code) } }
        val classes = File(dir, "javac-out").apply { deleteRecursively(); mkdirs() }
        Host.javac(src, classes, Host.runtimeClassJars(project, variant))
        return Classes(Host.entries(classes), Host.entries(Host.transform(project, variant, classes)))
    }

    class Classes(val before: Map<String, ByteArray>, val after: Map<String, ByteArray>) {
        fun unchanged(name: String) = before.getValue(classFile(name)).contentEquals(after.getValue(classFile(name)))
        fun method(name: String, method: String) = methodText(after.getValue(classFile(name)), method)
    }
}

fun classFile(name: String) = name.replace('.', '/') + ".class"

/** The instructions of [method] (name, or name and descriptor) of a class, as the example runner prints them. */
fun methodText(classBytes: ByteArray, method: String): String =
    methods(classBytes).filterKeys { it == method || it.substringBefore('(') == method }.values.single().joinToString("\n")

/** What [block] prints to standard output (the plugin logs with println). */
fun stdout(block: () -> Unit): String {
    val old = System.out
    val buffer = java.io.ByteArrayOutputStream()
    System.setOut(java.io.PrintStream(buffer, true))
    try { block() } finally { System.setOut(old) }
    return buffer.toString().also { print(it) }
}
