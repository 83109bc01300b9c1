/*
 * Checks that ReplacementClassInstrumentor observes the Compose runtime's register call only when
 * the replacement spec fits the call and the caller is the expected one. spec builds an
 * InvocationReplacementSpec from protobuf text. calls binds that spec to one caller method and one
 * invocation, runs the instrumentor over the class, and returns the instructions around the
 * register call. The test compares these for the real CompositionImpl constructor and for a class
 * compiled on the spot that makes the same call.
 */
package io.heap.gradle

import com.google.protobuf.TextFormat
import io.heap.gradle.build.InstrumentationSpecProtos.InvocationReplacementSpec
import io.heap.gradle.build.TransformDataProtos.InvocationInstruction
import io.heap.gradle.example.Host
import io.heap.gradle.instrumentation.instrumentor.ReplacementClassInstrumentor
import io.heap.gradle.util.ClassTransformMetadata
import io.heap.gradle.util.Method
import io.heap.gradle.util.Type
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.zip.ZipFile
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes

/** Composer registration calls of the real Compose runtime, through the replacement instrumentor. */
class ComposeRegistrationTest {
    /**
     * The path comes from a system property, with a fallback relative to the working directory.
     */
    private val composeJar = File(System.getProperty("heap.composeRuntimeJar", "target/jars/compose-runtime.jar"))
    private val runtime = "androidx/compose/runtime"
    /**
     * The dollar sign is escaped so Kotlin keeps it as a literal character of the method name
     * instead of starting a template.
     */
    private val register = "registerComposer\$runtime"

    /**
     * By default the observer takes the original call's receiver and argument,
     * (CompositionContext, Composer). Tests narrow observerParams or add captures so that the spec
     * no longer fits the call.
     */
    private fun spec(observerParams: List<String> = listOf("L$runtime/CompositionContext;", "L$runtime/Composer;"), captures: String = "") =
        InvocationReplacementSpec.newBuilder().also {
            // TextFormat.merge parses the text into the builder. One parameter_types field is
            // generated per observerParams entry, so the default yields two.
            TextFormat.merge("""
                name: "register"
                target { class_name: "L$runtime/CompositionContext;" name: "$register" return_type: "V" parameter_types: "L$runtime/Composer;" }
                replacement { class_name: "Lio/heap/autocapture/compose/instrumentation/HeapInstrumentation;" name: "interceptRegisterComposer" return_type: "V"
                  ${observerParams.joinToString(" ") { "parameter_types: \"$it\"" }} }
                $captures
            """, it)
        }.build()

    /** The calls in [method] of [classBytes] after the instrumentor replaced the register call there with [spec]. */
    private fun calls(classBytes: ByteArray, method: String, spec: InvocationReplacementSpec): List<String> {
        val reader = ClassReader(classBytes)
        // Splits a string such as "<init>(L…;L…;)V" into the name before the first parenthesis and
        // the descriptor from it onward.
        val caller = Method.fromParts(Type.fromInternalName(reader.className)!!, method.substringBefore('('), method.substring(method.indexOf('(')))
        val instruction = InvocationInstruction.newBuilder().setOpcode(Opcodes.INVOKEVIRTUAL)
            .setMethodOwner("$runtime/CompositionContext").setMethodName(register).setMethodDescriptor("(L$runtime/Composer;)V").build()
        // Only this caller and this one invocation map to the spec, so the instrumentor has
        // exactly one site it may rewrite.
        val metadata = ClassTransformMetadata(replacements = mutableMapOf(caller.toMethodRef() to mutableMapOf(instruction to spec)))
        // Flag 0 makes ASM compute neither frames nor maximums, so the bytes are written as the
        // instrumentor emits them.
        val writer = ClassWriter(0)
        reader.accept(ReplacementClassInstrumentor(Opcodes.ASM9, writer, reader.className.replace('/', '.'), metadata), 0)
        val text = methodText(writer.toByteArray(), method).lines().map { it.trim() }
        // The window runs from the line before the register call to the line after it. It holds
        // the DUP2 that copies receiver and argument, the call itself, and the observer call if
        // one was added. If no register call exists, at is -1 and subList throws.
        val at = text.indexOfFirst { it.contains(register) }
        return text.subList(at - 1, at + 2).filter { it.startsWith("DUP2") || it.startsWith("INVOKE") }
    }

    @Test
    fun `registration is kept and observed only for the expected spec and caller`(@TempDir dir: File) {
        val compositionImpl = ZipFile(composeJar).use { it.getInputStream(it.getEntry("$runtime/CompositionImpl.class")).readBytes() }
        val init = "<init>(L$runtime/CompositionContext;L$runtime/Applier;)V"
        val original = "INVOKEVIRTUAL $runtime/CompositionContext.$register (L$runtime/Composer;)V"
        // When the spec fits, receiver and argument are duplicated, the original call runs, and
        // the static observer then receives the copies.
        assertEquals(listOf("DUP2", original,
            "INVOKESTATIC io/heap/autocapture/compose/instrumentation/HeapInstrumentation.interceptRegisterComposer (L$runtime/CompositionContext;L$runtime/Composer;)V"),
            calls(compositionImpl, init, spec()))
        // A string-literal capture, or an observer taking only the Composer, does not fit this
        // call, so the original call stands alone.
        assertEquals(listOf(original), calls(compositionImpl, init, spec(captures = "extra_argument_captures { string_literal: \"x\" }")))
        assertEquals(listOf(original), calls(compositionImpl, init, spec(observerParams = listOf("L$runtime/Composer;"))))

        // This class makes the same call from a different caller. Even with the default spec, the
        // call is left untouched.
        File(dir, "src/p/Other.java").apply { parentFile.mkdirs() }.writeText("""
            package p;
            public class Other { void call(androidx.compose.runtime.CompositionContext c, androidx.compose.runtime.Composer k) { c.$register(k); } }""")
        // The Compose jar is on the classpath so javac resolves the runtime types. The
        // dollar-bearing name is a valid Java identifier.
        Host.javac(File(dir, "src"), File(dir, "classes"), listOf(composeJar))
        assertEquals(listOf(original), calls(File(dir, "classes/p/Other.class").readBytes(), "call(L$runtime/CompositionContext;L$runtime/Composer;)V", spec()))
    }
}
