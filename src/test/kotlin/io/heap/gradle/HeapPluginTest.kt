/*
 * Checks how the plugin reacts to the project it is applied to. With the Android application
 * plugin present, AGP's ASM transform task for the debug variant exists. When the plugin is
 * applied alone in a build script, configuring the project fails with a message about the
 * supported project type.
 */
package io.heap.gradle

import io.heap.gradle.example.Host
import io.heap.gradle.example.messages
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class HeapPluginTest {
    @Test
    fun `applies by its id after the Android application plugin`(@TempDir dir: File) {
        val project = TestApp(dir).project()
        assertNotNull(project.tasks.findByName("transformDebugClassesWithAsm"))
    }

    @Test
    fun `fails on a project without the Android application plugin`(@TempDir dir: File) {
        File(dir, "build.gradle").writeText("apply plugin: 'io.heap.gradle'")
        // Host.project applies the build script, so the failure is thrown there. messages searches
        // the text of the whole cause chain.
        val e = assertThrows(Exception::class.java) { Host.project(dir) }
        assertTrue(messages(e).contains("Heap only supports Android application projects."), messages(e))
    }
}
