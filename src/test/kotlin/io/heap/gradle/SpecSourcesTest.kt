/*
 * Tests where the plugin's instrumentation specs come from and how build-script settings steer it.
 * Each test writes a build script through TestApp and evaluates it with Host. It then either
 * compiles Java sources and reads the transformed bytecode, or resolves the variant's runtime
 * class JARs and looks for the failure message in the exception chain. Three sources of specs are
 * covered: a custom pbtxt named by a buildConfigField, the specs file of a project substituted for
 * the view SDK module, and the SDK dependency itself. The last test reads the heap.logging
 * property's effect from captured standard output.
 */
package io.heap.gradle

import io.heap.gradle.example.Host
import io.heap.gradle.example.messages
import io.heap.gradle.services.InstrumentationSpecsService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import org.gradle.api.Project

/** Where the specs come from, and the settings a build script gives. */
class SpecSourcesTest {
    /**
     * Job implements both Runnable and OnClickListener, so one compiled class shows two things:
     * whether run got the custom spec's call and whether onClick got any view-SDK call.
     */
    private val runnable = mapOf("com.example.app.Job" to "package com.example.app; public class Job implements Runnable, android.view.View.OnClickListener { public void run() {} public void onClick(android.view.View v) {} }")

    /** A spec that makes every Runnable.run call the static [call] of the app's class Calls. */
    private fun runSpec(call: String) = """
        specs {
          name: "run"
          target { implementations { class_name: "Ljava/lang/Runnable;" name: "run" return_type: "V" } }
          call { class_name: "Lcom/example/app/Calls;" name: "$call" return_type: "V" }
        }
    """

    /**
     * Type and value go into buildConfigField as given, so a String value must carry its own
     * double quotes, as the callers pass "\"path\"".
     */
    private fun customSpecs(type: String, value: String) = """
        defaultConfig { buildConfigField "$type", "heap_custom_instrumentation_specs", '$value' }
        buildFeatures { buildConfig true }
    """

    @Test
    fun `custom specs file takes precedence over the SDK's specs`(@TempDir dir: File) {
        // The call name custom marks calls that come from this file.
        val specs = File(dir, "custom.pbtxt").apply { writeText(runSpec("custom")) }
        val app = TestApp(dir)
        val classes = app.instrument(app.project(app.script(android = customSpecs("String", "\"${specs.path}\""))), runnable)
        assertTrue(classes.method("com.example.app.Job", "run").contains("INVOKESTATIC com/example/app/Calls.custom ()V"))
        // The view SDK is still a dependency (the script's default), yet onClick gets no
        // ViewInstrumentation call, so the custom file replaces the SDK's specs rather than adding
        // to them.
        assertFalse(classes.method("com.example.app.Job", "onClick").contains("ViewInstrumentation"))
    }

    @Test
    fun `custom specs field must be a string naming a file`(@TempDir dir: File) {
        // Each case pairs a field type and value with the message it must produce: an int field
        // fails the type check, and a String naming a file that does not exist fails the existence
        // check.
        for ((type, value, message) in listOf(
            Triple("int", "1", "heap_custom_instrumentation_specs must be a string."),
            Triple("String", "\"${File(dir, "missing.pbtxt").path}\"", "missing.pbtxt for build config field heap_custom_instrumentation_specs does not exist."),
        )) {
            // Each case is evaluated in its own directory (dir/int, dir/String) so the two builds
            // do not share a build.gradle; the TestApp on dir only supplies the script text.
            val project = TestApp(File(dir, type)).project(TestApp(dir).script(android = customSpecs(type, value)))
            // project(...) above returned without throwing, so the bad field surfaces only when
            // the runtime class JARs are resolved.
            val e = assertThrows(Exception::class.java) { Host.runtimeClassJars(project, "debug") }
            assertTrue(messages(e).contains(message), messages(e))
        }
    }

    /**
     * Builds a root project holding an Android library :view and the app, whose script substitutes
     * the view SDK module with project(':view'). With withSpecs, :view holds run.pbtxt under
     * publishing/aarFiles, with the call name substituted marking calls from that file. Returns
     * the evaluated app project and its TestApp.
     */
    private fun substitutedBuild(dir: File, withSpecs: Boolean): Pair<Project, TestApp> {
        val root = Host.project(dir, "root")
        val viewDir = File(dir, "view").apply { mkdirs() }
        File(viewDir, "build.gradle").writeText("apply plugin: 'com.android.library'\nandroid { namespace 'com.example.view'; compileSdk 34 }")
        if (withSpecs) File(viewDir, "publishing/aarFiles/com/heapanalytics/android/instrumentation/run.pbtxt").apply { parentFile.mkdirs(); writeText(runSpec("substituted")) }
        Host.evaluate(Host.project(viewDir, "view", root))
        val app = TestApp(File(dir, "app").apply { mkdirs() })
        File(app.dir, "build.gradle").writeText(app.script(more = """
            configurations.all { resolutionStrategy.dependencySubstitution { substitute module('io.heap.autocapture:heap-autocapture-view') using project(':view') } }
        """))
        return Host.evaluate(Host.project(app.dir, "app", root)) to app
    }

    @Test
    fun `specs of a project that substitutes the SDK`(@TempDir dir: File) {
        val (project, app) = substitutedBuild(dir, withSpecs = true)
        // Calls.substituted in run shows the specs were read from :view's file.
        assertTrue(app.instrument(project, runnable).method("com.example.app.Job", "run").contains("INVOKESTATIC com/example/app/Calls.substituted ()V"))
    }

    @Test
    fun `a substituting project without specs fails the build`(@TempDir dir: File) {
        val (project, _) = substitutedBuild(dir, withSpecs = false)
        // Without that file, resolving the JARs fails and the message names the substituting
        // project's path.
        val e = assertThrows(Exception::class.java) { Host.runtimeClassJars(project, "debug") }
        assertTrue(messages(e).contains("Failed to find instrumentation specs for autocapture project :view."), messages(e))
    }

    @Test
    fun `the unified SDK brings the view, notification and compose specs`(@TempDir dir: File) {
        val app = TestApp(dir)
        // The only dependency is the unified SDK coordinate; no view, notification or compose
        // module is listed.
        val project = app.project(app.script(dependencies = "implementation 'com.contentsquare.android:sdk:1.0.0'"))
        Host.runtimeClassJars(project, "debug")
        val names = listOf("ViewAutocapture", "Notification", "ComposeAutocapture").map { kind ->
            val service = project.gradle.sharedServices.registrations.getByName("heap${project.path}debug${kind}SpecsService").service.get() as InstrumentationSpecsService
            // Each kind's service is looked up as heap + project path + debug + kind +
            // SpecsService. Its spec count is the injection specs grouped by target name plus the
            // replacement specs grouped by name and descriptor, flattened. The !! fails the test
            // if containerView is null.
            service.containerView!!.let { it.injectionSpecsGroupedByTargetNameMap.values + it.replacementSpecsGroupedByNameAndDescriptor.values }.flatten().size
        }
        // So the unified SDK gives 4 view specs, 1 notification spec and 2 compose specs.
        assertEquals(listOf(4, 1, 2), names)
        assertTrue(project.tasks.findByName("transformDebugClassesWithAsm") != null)
    }

    @Test
    fun `without an SDK dependency the variant is left alone`(@TempDir dir: File) {
        val app = TestApp(dir)
        // lateinit because project is assigned inside the stdout block.
        lateinit var project: Project
        val out = stdout { project = app.project(app.script(dependencies = "")) }
        assertTrue(out.contains("Heap Gradle Plugin (ERROR): Unable to locate either the Heap autocapture SDK dependency"), out)
        // With no SDK dependency an error is printed and no ASM transform task is registered for
        // debug.
        assertNull(project.tasks.findByName("transformDebugClassesWithAsm"))
    }

    @Test
    fun `heap logging system property sets the log level`(@TempDir dir: File) {
        // Sets heap.logging, evaluates a fresh project under dir/level with no SDK dependency
        // while capturing standard output, and clears the property in finally so later evaluations
        // see no level set.
        val log = { level: String ->
            System.setProperty("heap.logging", level)
            try { stdout { TestApp(File(dir, level)).project(TestApp(dir).script(dependencies = "")) } } finally { System.clearProperty("heap.logging") }
        }
        // The level is matched without regard to case: DeBuG turns on DEV messages.
        assertTrue(log("DeBuG").contains("Heap Gradle Plugin (DEV): Located configuration ':debugRuntimeClasspath'"))
        // none silences every plugin line, including the error about the missing SDK dependency.
        assertFalse(log("none").contains("Heap Gradle Plugin"))
        val unknown = log("loud")
        assertTrue(unknown.contains("Heap Gradle Plugin (INFO): Unknown log level (heap.logging=loud). Defaulting to INFO."))
        // An unknown level falls back to INFO: ERROR lines still print, DEV lines do not.
        assertTrue(unknown.contains("(ERROR)") && !unknown.contains("(DEV)"))
    }
}
