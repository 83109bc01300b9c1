/*
 * Compiles small Java sources into a test app, runs AGP's ASM transform with the plugin's view
 * specs, and reads back the printed instructions of instrumented methods. Each test sets up a
 * TestApp in a temporary folder and instruments classes for a variant. It then checks for an
 * injected ViewInstrumentation.onClick call, a replaced startActivity call, classes left
 * unchanged, dependency jars with and without a signature, and which heap { enabled } setting wins
 * for a variant. jar and exec build and sign the dependency jars with the running JDK's tools.
 */
package io.heap.gradle

import io.heap.gradle.example.Host
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The view SDK's specs applied by AGP's own transform, as an app build runs it. */
class InstrumentationTest {
    /**
     * The injected call takes the view, then the instrumented class name and method name, as the
     * LDC lines in the tests show.
     */
    private val onClickCall =
        "INVOKESTATIC io/heap/autocapture/view/instrumentation/ViewInstrumentation.onClick (Landroid/view/View;Ljava/lang/String;Ljava/lang/String;)V"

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
        // The first four instructions form the injected prologue. They load the view from slot 1
        // of this instance method, push the class and method names, and call onClick, before the
        // original body runs.
        assertEquals(listOf("ALOAD 1", "LDC \"com.example.app.Listener\"", "LDC \"onClick\"", onClickCall),
            classes.method("com.example.app.Listener", "onClick").lines().map { it.trim() }.take(4))
        // Plain has an onClick(View) method but does not implement OnClickListener, and it comes
        // out unchanged.
        assertTrue(classes.unchanged("com.example.app.Plain"))
    }

    @Test
    fun `replaces a targeted call and keeps the others`(@TempDir dir: File) {
        val app = TestApp(dir)
        val classes = app.instrument(app.project(), mapOf("com.example.app.Main" to """
            package com.example.app;
            public class Main extends android.app.Activity {
                void open(android.content.Intent intent) { startActivity(intent); startActivityForResult(intent, 1); }
            }"""))
        val open = classes.method("com.example.app.Main", "open")
        // The replacement passes the activity, the intent and an extra string. The LDC "activity"
        // line pushes that string just before the static call.
        assertTrue(open.contains("""LDC "activity"
    INVOKESTATIC io/heap/autocapture/view/instrumentation/ViewInstrumentation.startActivity (Landroid/app/Activity;Landroid/content/Intent;Ljava/lang/String;)V"""), open)
        // The trailing space keeps startActivityForResult from matching this check.
        assertFalse(open.contains("INVOKEVIRTUAL com/example/app/Main.startActivity "), open)
        assertTrue(open.contains("INVOKEVIRTUAL com/example/app/Main.startActivityForResult "), open)
    }

    @Test
    fun `injects into the body of a click listener lambda`(@TempDir dir: File) {
        val app = TestApp(dir)
        val classes = app.instrument(app.project(), mapOf("com.example.app.Screen" to """
            package com.example.app;
            public class Screen {
                void bind(android.view.View button) { button.setOnClickListener(v -> v.setEnabled(false)); }
            }"""))
        // javac names the first lambda in bind lambda$bind$0. It captures nothing and uses no
        // this, so it is static and the view sits in slot 0, as the expected ALOAD 0 shows.
        val body = classes.method("com.example.app.Screen", "lambda\$bind\$0")
        assertEquals(listOf("ALOAD 0", "LDC \"com.example.app.Screen\"", "LDC \"lambda\$bind\$0\"", onClickCall),
            body.lines().map { it.trim() }.take(4))
    }

    @Test
    fun `instruments dependency jars but not signed ones`(@TempDir dir: File) {
        val app = TestApp(dir)
        val listener = { pkg: String -> mapOf("$pkg.Listener" to "package $pkg; public class Listener implements android.view.View.OnClickListener { public void onClick(android.view.View v) {} }") }
        val plain = jar(File(dir, "plain"), listener("com.example.plain"))
        val signed = jar(File(dir, "signed"), listener("com.example.signed"))
        val keystore = File(dir, "keystore").path
        // keytool and jarsigner give the second jar a real signature.
        exec("keytool", "-genkeypair", "-keystore", keystore, "-storepass", "secret", "-keypass", "secret", "-alias", "key", "-dname", "CN=test", "-keyalg", "RSA")
        exec("jarsigner", "-keystore", keystore, "-storepass", "secret", signed.path, "key")
        // Both jars are file dependencies resolved next to the build script, alongside the view
        // SDK dependency.
        val project = app.project(app.script(dependencies = "${TestApp.VIEW_SDK}\nimplementation files('plain.jar', 'signed.jar')"))
        val instrumented = Host.instrumentedClassJars(project, "debug").flatMap { Host.entries(it).entries }.associate { it.key to it.value }
        assertTrue(methodText(instrumented.getValue("com/example/plain/Listener.class"), "onClick").contains(onClickCall))
        // The signed jar's class bytes pass through the transform unchanged; rewriting them would
        // no longer match the jar's signature digests.
        assertTrue(Host.entries(signed).getValue("com/example/signed/Listener.class").contentEquals(instrumented.getValue("com/example/signed/Listener.class")))
    }

    @Test
    fun `a flavor's or build type's heap enabled wins over the android level`(@TempDir dir: File) {
        val app = TestApp(dir)
        // The setup is: android level off, debug build type on, free flavor off, paid flavor
        // unset.
        val project = app.project(app.script(android = """
            heap { enabled = false }
            buildTypes { debug { heap { enabled = true } } }
            flavorDimensions 'tier'
            productFlavors { free { dimension 'tier'; heap { enabled = false } }; paid { dimension 'tier' } }
        """))
        val listener = mapOf("com.example.app.Listener" to "package com.example.app; public class Listener implements android.view.View.OnClickListener { public void onClick(android.view.View v) {} }")
        // paidDebug takes debug's true. freeDebug takes free's false over debug's true.
        // paidRelease has nothing below the android level, so its false applies.
        assertTrue(app.instrument(project, listener, "paidDebug").method("com.example.app.Listener", "onClick").contains(onClickCall))
        assertTrue(app.instrument(project, listener, "freeDebug").unchanged("com.example.app.Listener"))
        assertTrue(app.instrument(project, listener, "paidRelease").unchanged("com.example.app.Listener"))
    }

    private fun jar(dir: File, sources: Map<String, String>): File {
        sources.forEach { (name, code) -> File(dir, "src/${name.replace('.', '/')}.java").apply { parentFile.mkdirs(); writeText(code) } }
        Host.javac(File(dir, "src"), File(dir, "classes"))
        // The jar is written beside dir: dir "plain" gives plain.jar in the test folder, where the
        // script's files() finds it.
        val jar = File(dir.parentFile, "${dir.name}.jar")
        // -C switches into the classes folder so that entry paths start at the package, not at
        // classes/.
        exec("jar", "cf", jar.path, "-C", File(dir, "classes").path, ".")
        return jar
    }

    private fun exec(vararg command: String) {
        // Tools come from the bin folder of java.home, the JDK running the test, not from PATH. On
        // a non-zero exit, the check message is the whole command line.
        val tool = File(System.getProperty("java.home"), "bin/${command[0]}").path
        check(ProcessBuilder(tool, *command.drop(1).toTypedArray()).inheritIO().start().waitFor() == 0) { command.joinToString(" ") }
    }
}
