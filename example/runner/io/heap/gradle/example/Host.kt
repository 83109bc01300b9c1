package io.heap.gradle.example

import com.android.build.gradle.internal.dependency.AndroidXDependencyCheck
import com.android.build.gradle.internal.dependency.AsmClassesTransform
import com.android.build.gradle.internal.publishing.AndroidArtifacts.ArtifactType
import com.android.build.gradle.tasks.TransformClassesWithAsmTask
import java.io.File
import java.util.Locale
import java.util.Properties
import java.util.zip.ZipFile
import javax.tools.ToolProvider
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.type.ArtifactTypeDefinition
import org.gradle.api.file.FileCollection
import org.gradle.api.file.FileSystemLocation
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.incremental.InputFileDetails
import org.gradle.internal.execution.history.changes.InputChangesInternal
import org.gradle.internal.operations.BuildOperationContext
import org.gradle.internal.operations.BuildOperationDescriptor
import org.gradle.internal.operations.BuildOperationRunner
import org.gradle.internal.operations.RunnableBuildOperation
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.work.FileChange

/**
 * Does the host's part of an app build in-process: Gradle's ProjectBuilder with the real Android
 * Gradle Plugin. It builds, evaluates and runs only what the host's own tasks would do for the
 * plugin: compiling the app's Java sources, AGP's ASM transform and the packaging task's actions.
 */
object Host {
    /** The stand-in Android SDK folder that the build lays out (target/android-sdk). */
    val androidSdk: File = File(System.getProperty("android.home") ?: "target/android-sdk").absoluteFile
    val androidJar = File(androidSdk, "platforms/android-34/android.jar")

    /** A project at [dir] with its build.gradle applied, as Gradle configures it; not evaluated yet. */
    fun project(dir: File, name: String = dir.name, parent: Project? = null): Project {
        val builder = ProjectBuilder.builder().withProjectDir(dir).withName(name)
        if (parent != null) builder.withParent(parent) else builder.withGradleUserHomeDir(File(dir, "build/gradle-user-home"))
        val project = builder.build()
        // ProjectBuilder reads no gradle.properties. Of the app's, AGP acts here only on
        // android.useAndroidX=true, which turns off its check that fails AndroidX dependencies.
        val properties = Properties().apply { File(dir, "gradle.properties").takeIf { it.isFile }?.reader()?.use { load(it) } }
        if (properties["android.useAndroidX"] == "true") {
            project.extensions.extraProperties["${AndroidXDependencyCheck.AndroidXDisabledJetifierDisabled::class.java.name}_issue_reported"] = true
        }
        File(dir, "build.gradle").takeIf { it.isFile }?.let { script -> project.apply { it.from(script) } }
        return project
    }

    /** Runs the afterEvaluate work of the project: AGP creates its variants, tasks and callbacks. */
    fun evaluate(project: Project): Project = project.also { (it as ProjectInternal).evaluate() }

    fun capitalized(variant: String) = variant.replaceFirstChar { it.titlecase(Locale.ROOT) }

    /** The class jars of the variant's runtime classpath, as the compile task sees them. */
    fun runtimeClassJars(project: Project, variant: String): Set<File> =
        artifacts(project, variant, ArtifactType.CLASSES_JAR.type, null).files

    /** The same jars after AGP's dependency transform with the registered class visitor factories. */
    fun instrumentedClassJars(project: Project, variant: String): Set<File> =
        artifacts(project, variant, ArtifactType.ASM_INSTRUMENTED_JARS.type, variant).files

    private fun artifacts(project: Project, variant: String, type: String, asmVariant: String?): FileCollection =
        project.configurations.getByName("${variant}RuntimeClasspath").incoming.artifactView { view ->
            view.attributes {
                it.attribute(ArtifactTypeDefinition.ARTIFACT_TYPE_ATTRIBUTE, type)
                if (asmVariant != null) it.attribute(AsmClassesTransform.ATTR_ASM_TRANSFORMED_VARIANT, asmVariant)
            }
        }.files

    /** The compile task's part: javac on [sourceDir] against android.jar and [classpath] into [outDir]. */
    fun javac(sourceDir: File, outDir: File, classpath: Collection<File> = emptyList()) {
        val sources = sourceDir.walkTopDown().filter { it.extension == "java" }.map { it.path }.toList()
        val cp = (listOf(androidJar) + classpath).joinToString(File.pathSeparator)
        val args = listOf("--release", "8", "-nowarn", "-d", outDir.path, "-cp", cp) + sources
        check(ToolProvider.getSystemJavaCompiler().run(null, null, null, *args.toTypedArray()) == 0) { "javac failed" }
    }

    /**
     * Runs AGP's transform<Variant>ClassesWithAsm task on the classes in [classesDir] and returns
     * the folder it writes the instrumented classes to. Without the task (no class visitor factory
     * was registered for the variant), the classes go on unchanged.
     */
    fun transform(project: Project, variant: String, classesDir: File): File {
        val task = project.tasks.findByName("transform${capitalized(variant)}ClassesWithAsm") as TransformClassesWithAsmTask? ?: return classesDir
        task.inputClassesDir.setFrom(classesDir)
        task.inputJarsWithIdentity.inputJars.setFrom()
        // Gradle resolves a task's inputs before it runs it, which resolves the runtime classpath.
        task.inputs.files.files
        listOf(task.classesOutputDir.get().asFile, task.jarsOutputDir.get().asFile, task.incrementalFolder).forEach { it.deleteRecursively(); it.mkdirs() }
        run(project, task) { task.doTaskAction(FullRebuild); task.workerExecutor.await() }
        return task.classesOutputDir.get().asFile
    }

    /** Runs [block] inside a build operation, as Gradle runs [task]'s actions. */
    fun run(project: Project, task: Task, block: () -> Unit) {
        (project as ProjectInternal).services.get(BuildOperationRunner::class.java).run(object : RunnableBuildOperation {
            override fun run(context: BuildOperationContext) = block()
            override fun description() = BuildOperationDescriptor.displayName("Task ${task.path}")
        })
    }

    /** The entries of a jar or folder of classes, by path. */
    fun entries(file: File): Map<String, ByteArray> =
        if (file.isDirectory) {
            file.walkTopDown().filter { it.isFile }.associate { it.relativeTo(file).invariantSeparatorsPath to it.readBytes() }
        } else {
            ZipFile(file).use { zip -> zip.entries().asSequence().filter { !it.isDirectory }.associate { it.name to zip.getInputStream(it).readBytes() } }
        }

    /** Inputs seen on a first, full run of an incremental task. */
    object FullRebuild : InputChangesInternal {
        override fun isIncremental() = false
        override fun getFileChanges(parameter: FileCollection): Iterable<FileChange> = emptyList()
        override fun getFileChanges(parameter: Provider<out FileSystemLocation>): Iterable<FileChange> = emptyList()
        override fun getAllFileChanges(): Iterable<InputFileDetails> = emptyList()
    }
}
