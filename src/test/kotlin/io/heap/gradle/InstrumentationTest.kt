package io.heap.gradle

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class InstrumentationTest {
    @Test
    fun `injects the view spec's call at the start of a click listener`(@TempDir dir: File) {
        val app = TestApp(dir)
        val classes = app.instrument(app.project(), mapOf(
            "com.example.app.Listener" to """
                package com.example.app;
                public class Listener implements android.view.View.OnClickListener {
                    public void onClick(android.view.View v) { v.setEnabled(false); }
                }""",
            "com.example.app.Plain" to "package com.example.app; public class Plain { public void onClick(android.view.View v) {} }",
        ))
        val onClick = classes.method("com.example.app.Listener", "onClick")
        println(onClick)
        assertTrue(onClick.trimStart().startsWith("""
            ALOAD 1
            LDC "com.example.app.Listener"
            LDC "onClick"
            INVOKESTATIC io/heap/autocapture/view/instrumentation/ViewInstrumentation.onClick (Landroid/view/View;Ljava/lang/String;Ljava/lang/String;)V
        """.trimIndent().replace("\n", "\n    ")), onClick)
        assertTrue(classes.unchanged("com.example.app.Plain"))
    }
}
