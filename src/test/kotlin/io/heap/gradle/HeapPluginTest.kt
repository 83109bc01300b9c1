package io.heap.gradle

import io.heap.gradle.example.Host
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class HeapPluginTest {
    @Test
    fun `applies by its id after the Android application plugin`(@TempDir dir: File) {
        File(dir, "build.gradle").writeText("""
            apply plugin: 'com.android.application'
            apply plugin: 'io.heap.gradle'
            android { namespace 'com.example.app'; compileSdk 34; defaultConfig { minSdk 21 } }
        """.trimIndent())
        val project = Host.evaluate(Host.project(dir))
        assertTrue(project.tasks.findByName("packageDebug") != null)
    }
}
