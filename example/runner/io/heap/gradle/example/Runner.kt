package io.heap.gradle.example

import com.android.build.gradle.internal.tasks.MergeJavaResourceTask
import com.android.build.gradle.internal.tasks.R8Task
import java.io.File
import java.util.jar.JarFile
import org.gradle.api.Describable
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.util.Textifier
import org.objectweb.asm.util.TraceMethodVisitor
import kotlin.system.exitProcess

/**
 * Builds the app at args[0] (default example/app) for the variant args[1] (default debug) as far
 * as the plugin takes part, and prints what the plugin changed. The process ends as a build ends,
 * since Gradle's services keep threads running: with status 0, or with the error's messages and 1.
 */
fun main(args: Array<String>) {
    exitProcess(
        try { build(args); 0 } catch (e: Throwable) {
            System.err.println(messages(e)); 1
        }
    )
}

fun build(args: Array<String>) {
    val appDir = File(args.getOrElse(0) { "example/app" }).absoluteFile
    val variant = args.getOrElse(1) { "debug" }
    // A clean build each time: Gradle's caches live in the app's build folder too.
    File(appDir, "build").deleteRecursively()
    val project = Host.evaluate(Host.project(appDir))
    val classes = File(project.layout.buildDirectory.get().asFile, "example-run/classes").apply { mkdirs() }
    val jars = Host.runtimeClassJars(project, variant)
    Host.javac(File(appDir, "src/main/java"), classes, jars)
    printChanges("app classes", Host.entries(classes), Host.entries(Host.transform(project, variant, classes)))
    // With no transform registered for the variant, AGP has no instrumented jars and uses the jars as they are.
    jars.zip(Host.instrumentedClassJars(project, variant).ifEmpty { jars }).forEach { (original, instrumented) ->
        printChanges(original.name, Host.entries(original), Host.entries(instrumented))
    }

    val minify = project.tasks.findByName("minify${Host.capitalized(variant)}WithR8") as R8Task? ?: return
    val merge = project.tasks.getByName("merge${Host.capitalized(variant)}JavaResource") as MergeJavaResourceTask
    merge.outputFile.get().asFile.parentFile.mkdirs()
    Host.run(project, merge) { merge.doTaskAction(Host.FullRebuild); merge.workerExecutor.await() }
    // R8 can't run here. What packaging reads of its outputs is made by hand: the mapping is the
    // app's mapping.txt, and the java resources are the merged ones, which R8 passes on.
    File(appDir, "mapping.txt").copyTo(minify.mappingFile.get().asFile, overwrite = true)
    val resourceJar = merge.outputFile.get().asFile.copyTo(minify.outputResources.get().asFile, overwrite = true)
    val packaging = project.tasks.getByName("package${Host.capitalized(variant)}")
    // Only the doFirst action that the plugin adds, if it did; the packaging itself needs the real Android SDK tools.
    val pluginActions = packaging.actions.filter { (it as Describable).displayName.startsWith("Execute doFirst") }
    Host.run(project, packaging) { pluginActions.forEach { it.execute(packaging) } }
    JarFile(resourceJar).use { jar ->
        val entry = jar.getJarEntry("com/heapanalytics/android/internal/heap_class_mappings.txt")
        println("== ${resourceJar.relativeTo(appDir)}: ${entry?.name ?: "no class mappings entry"}")
        entry?.let { print(jar.getInputStream(it).readBytes().decodeToString()) }
    }
}

/** The messages of [e] and its causes, one a line, each after its class name. */
fun messages(e: Throwable): String = generateSequence(e) { it.cause }.joinToString("\n") { "${it::class.java.name}: ${it.message}" }

/** Prints, for each class whose bytes changed, the lines of each method whose instructions changed. */
fun printChanges(title: String, before: Map<String, ByteArray>, after: Map<String, ByteArray>) {
    val changed = after.filter { (name, bytes) -> name.endsWith(".class") && before[name]?.contentEquals(bytes) == false }
        .mapValues { (name, bytes) ->
            methods(before.getValue(name)).let { old ->
                methods(bytes).filter { (m, lines) -> old[m] != lines }.mapValues { (m, lines) -> diff(old[m].orEmpty(), lines) }
            }
        }
        .filterValues { it.isNotEmpty() }
    println("== $title: instructions changed in ${changed.size} of ${after.count { it.key.endsWith(".class") }} classes")
    for ((name, diffs) in changed) {
        diffs.forEach { (method, text) -> println("-- ${name.removeSuffix(".class")}.$method\n$text") }
    }
}

/** Each method's instructions, as ASM's Textifier prints them, by name and descriptor. */
fun methods(classBytes: ByteArray): Map<String, List<String>> =
    ClassNode().also { ClassReader(classBytes).accept(it, 0) }.methods.associate { method ->
        val printer = Textifier()
        method.accept(TraceMethodVisitor(printer))
        // Frames and stack sizes are recomputed for every class that the plugin's visitors see.
        method.name + method.desc to printer.text.joinToString("").lines().filterNot { it.trimStart().startsWith("FRAME") || it.trimStart().startsWith("MAX") }
    }

/** The lines of [new] with "+ " where they are not in [old], "- " for lines removed, and two lines of context. */
fun diff(old: List<String>, new: List<String>): String {
    // Longest common subsequence, from the end.
    val lcs = Array(old.size + 1) { IntArray(new.size + 1) }
    for (i in old.indices.reversed()) for (j in new.indices.reversed()) {
        lcs[i][j] = if (old[i] == new[j]) lcs[i + 1][j + 1] + 1 else maxOf(lcs[i + 1][j], lcs[i][j + 1])
    }
    val marked = mutableListOf<Pair<Char, String>>()
    var i = 0
    var j = 0
    while (i < old.size || j < new.size) {
        when {
            i < old.size && j < new.size && old[i] == new[j] -> { marked += ' ' to new[j]; i++; j++ }
            j < new.size && (i == old.size || lcs[i][j + 1] >= lcs[i + 1][j]) -> marked += '+' to new[j++]
            else -> marked += '-' to old[i++]
        }
    }
    return marked.indices
        .filter { k -> (k - 2..k + 2).any { marked.getOrNull(it)?.first?.let { c -> c != ' ' } == true } }
        .joinToString("\n") { "${marked[it].first} ${marked[it].second}" }
}
