/*
 * Checks the transform's injection and replacement rules using spec files that each test writes
 * itself. instrument writes the spec text to specs.pbtxt and points the
 * heap_custom_instrumentation_specs build config field at it. It then compiles the given Java
 * sources and returns each class's bytes from before and after the debug transform. ref, inject
 * and replace build the protobuf-text fragments. calls reads back which static methods of class C
 * the transformed code invokes, in order, so each assertion shows which spec fired where.
 */
package io.heap.gradle

import io.heap.gradle.example.Host
import io.heap.gradle.example.messages
import io.heap.gradle.example.methods
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The injection and replacement rules, with specs of the test's own through AGP's transform. */
class TransformRulesTest {
    /**
     * Builds a method reference from the owner's internal name wrapped as L...;, the name, the
     * return type and one parameter_types per param, in order. For example, ref("C", "shift", "V",
     * "J") gives class_name "LC;" name "shift" return_type "V" parameter_types "J".
     */
    private fun ref(owner: String, name: String, ret: String = "V", vararg params: String) =
        "class_name: \"L$owner;\" name: \"$name\" return_type: \"$ret\"" + params.joinToString("") { " parameter_types: \"$it\"" }

    private fun instrument(dir: File, specs: String, sources: Map<String, String>): TestApp.Classes {
        val file = File(dir, "specs.pbtxt").apply { writeText(specs) }
        val app = TestApp(dir)
        return app.instrument(app.project(app.script(android = """
            defaultConfig { buildConfigField "String", "heap_custom_instrumentation_specs", '"${file.path}"' }
            buildFeatures { buildConfig true }
        """)), sources)
    }

    /**
     * kind picks how the target matches (implementations, overrides or method). call defaults to a
     * no-argument void C.<name>, so each spec's name is what calls() reports when it fires.
     */
    private fun inject(name: String, kind: String, target: String, captures: String = "", call: String = ref("C", name), more: String = "") =
        "specs { name: \"$name\" target { $kind { $target } } call { $call } $captures $more }\n"

    /**
     * Only INVOKESTATIC on the package-less owner C counts; "INVOKESTATIC C.impl ()V" yields impl.
     */
    private fun calls(text: String) = Regex("INVOKESTATIC C\\.(\\w+)").findAll(text).map { it.groupValues[1] }.toList()

    @Test
    fun `injection target kinds, blocklist, allowlist and captures`(@TempDir dir: File) {
        val run = ref("java/lang/Runnable", "run")
        val capsM = ref("p/Caps", "m", "V", "J", "Lp/Caps;")
        val capsS = ref("p/Caps", "s", "V", "J", "Lp/Caps;")
        // Builds a field capture on p/Caps; op is getfield, getfield_loadthis or getstatic.
        val field = { op: String, name: String, desc: String -> "captures { field_info { $op {} owner: \"Lp/Caps;\" name: \"$name\" field_descriptor: \"$desc\" } }" }
        // The file-wide blocklist excludes p/blocked/, and the allowed spec readmits
        // p/blocked/Allowed through its own allowlist.
        val specs = "class_prefix_blocklist: \"Lp/blocked/\"\n" +
            inject("impl", "implementations", run) +
            inject("withThis", "implementations", run, "captures { arg_index: 0 }", ref("C", "withThis", "V", "Ljava/lang/Runnable;")) +
            inject("allowed", "implementations", run, more = "class_prefix_allowlist: \"Lp/blocked/Allowed\"") +
            inject("over", "overrides", ref("p/Base", "run")) +
            inject("meth", "method", ref("p/Exact", "run")) +
            inject("caps", "method", capsM, "captures { arg_index: 1 } captures { arg_index: 2 }" + field("getfield", "count", "I") +
                field("getfield_loadthis", "count", "I") + field("getstatic", "TAG", "Ljava/lang/String;") +
                "captures { instrumented_class_name {} } captures { instrumented_method_name {} } captures { string_literal: \"lit\" }",
                ref("C", "caps", "V", "J", "I", "I", "Ljava/lang/String;", "Ljava/lang/String;", "Ljava/lang/String;", "Ljava/lang/String;")) +
            inject("shift", "method", capsS, "captures { arg_index: 1 }", ref("C", "shift", "V", "J")) +
            inject("noThis", "method", capsS, field("getfield_loadthis", "count", "I"), ref("C", "noThis", "V", "I"))
        val classes = instrument(dir, specs, mapOf(
            "p.Impl" to "package p; public class Impl implements Runnable { public void run() {} }",
            "p.Base" to "package p; public class Base { public void run() {} }",
            "p.Sub" to "package p; public class Sub extends Base { public void run() {} }",
            "p.Exact" to "package p; public class Exact { public void run() {} }",
            "p.blocked.Blocked" to "package p.blocked; public class Blocked implements Runnable { public void run() {} }",
            "p.blocked.Allowed" to "package p.blocked; public class Allowed implements Runnable { public void run() {} }",
            "p.Caps" to """package p; public class Caps { static String TAG; int count;
                void m(long a, Caps c) {} static void s(long a, Caps c) {} Runnable r() { return () -> {}; }
                Runnable serializable() { return (Runnable & java.io.Serializable) () -> {}; } }""",
        ))
        // The three implementation specs fire in the order they appear in the file; withThis's
        // arg_index 0 passes the instance method's receiver as the Runnable.
        assertEquals(listOf("impl", "withThis", "allowed"), calls(classes.method("p.Impl", "run")))
        // overrides matches Sub's override of Base.run, while Base itself stays unchanged.
        assertEquals(listOf("over"), calls(classes.method("p.Sub", "run")))
        assertTrue(classes.unchanged("p.Base"))
        assertEquals(listOf("meth"), calls(classes.method("p.Exact", "run")))
        assertTrue(classes.unchanged("p.blocked.Blocked"))
        // In Allowed only the allowlisted spec fires; impl and withThis are still blocked there.
        assertEquals(listOf("allowed"), calls(classes.method("p.blocked.Allowed", "run")))
        // The long in slot 1 takes two slots, so arg_index 2 loads the Caps from slot 3. The
        // getfield capture then reads count from that loaded Caps, so the Caps itself is not
        // passed. getfield_loadthis loads this, then the static TAG, the class name, the method
        // name and the literal follow. The stack matches (JII plus four Strings)V.
        assertEquals(listOf("LLOAD 1", "ALOAD 3", "GETFIELD p/Caps.count : I", "ALOAD 0", "GETFIELD p/Caps.count : I",
            "GETSTATIC p/Caps.TAG : Ljava/lang/String;", "LDC \"p.Caps\"", "LDC \"m\"", "LDC \"lit\"",
            "INVOKESTATIC C.caps (JIILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"),
            classes.method("p.Caps", "m").lines().map { it.trim() }.take(10))
        // A static method has no receiver: the argument index shifts by one and GETFIELD_LOADTHIS specs are skipped.
        assertEquals(listOf("LLOAD 0", "INVOKESTATIC C.shift (J)V"), classes.method("p.Caps", "s").lines().map { it.trim() }.take(2))
        // noThis also targets s but never appears, while shift's arg_index 1 became LLOAD 0.
        assertEquals(listOf("shift"), calls(classes.method("p.Caps", "s")))
        // A lambda body skips specs that capture argument 0.
        assertEquals(listOf("impl", "allowed"), calls(classes.method("p.Caps", "lambda\$r\$0")))
        // Serializable lambdas (LambdaMetafactory.altMetafactory) are left alone.
        val serializable = methods(classes.after.getValue("p/Caps.class")).keys.single { it.startsWith("lambda\$serializable") }
        assertEquals(emptyList<String>(), calls(classes.method("p.Caps", serializable)))
    }

    private val hash = ref("java/lang/Object", "hashCode", "I")
    /**
     * Each replacement calls C.<name> taking one Object and returning ret, with the given
     * precedence_order and application rule.
     */
    private fun replace(name: String, target: String, precedence: Int, rule: String = "", more: String = "", ret: String = "I") =
        "replacements { name: \"$name\" target { $target } replacement { ${ref("C", name, ret, "Ljava/lang/Object;")} } precedence_order: $precedence $more spec_application_rule { $rule } }\n"

    @Test
    fun `replacement filters, supertypes, precedence and blocklists`(@TempDir dir: File) {
        // any (precedence 2) needs either filter: a name starting with any, or @Deprecated; it is
        // also blocked in classes under Lp/Skip. low (precedence 1) has no filters. all, on
        // toString, lists five filters without any_or_all, and the results below show that every
        // one of them must hold. Invocations from p/NoCalls are blocked for all specs.
        val specs = "caller_class_prefix_invocation_blocklist: \"p/NoCalls\"\n" +
            replace("any", hash, 2, "any_or_all: ANY filters { caller_method_regex: \"^any\" } filters { caller_method_annotation: \"Ljava/lang/Deprecated;\" }",
                "class_prefix_blocklist: \"Lp/Skip\"") +
            replace("low", hash, 1) +
            replace("all", ref("java/lang/Object", "toString", "Ljava/lang/String;"), 1,
                "filters { caller_method_regex: \"^all\" } filters { caller_class_interface_name: \"Ljava/lang/Runnable;\" } " +
                    "filters { caller_class_superclass_name: \"Ljava/lang/Object;\" } filters { caller_method_descriptor: \"(Ljava/lang/Object;)V\" } " +
                    "filters { caller_class_regex: \"Caller\" }", ret = "Ljava/lang/String;")
        // The same method bodies go into four classes, so only the caller class differs between
        // results.
        val body = "void anyA(Object o) { o.hashCode(); } void anyB(Caller c) { c.hashCode(); } void hc(Object o) { o.hashCode(); } int anySuper() { return super.hashCode(); } " +
            "@Deprecated void dep(Object o) { o.hashCode(); } void other(Object o) { o.toString(); } " +
            "void allA(Object o) { o.toString(); } void allB(Object o, int i) { o.toString(); }"
        val classes = instrument(dir, specs, mapOf(
            "p.Caller" to "package p; public class Caller implements Runnable { public void run() {} $body }",
            "p.Plain" to "package p; public class Plain { $body }",
            "p.NoCalls" to "package p; public class NoCalls { $body }",
            "p.SkipMe" to "package p; public class SkipMe { $body }",
        ))
        val replaced = { cls: String, method: String -> calls(classes.method(cls, method)) }
        // Both any (2) and low (1) match o.hashCode() here, and any wins, so the larger
        // precedence_order is chosen.
        assertEquals(listOf("any"), replaced("p.Caller", "anyA"))
        // c.hashCode() is invoked on Caller rather than Object, yet the Object.hashCode target
        // still matches.
        assertEquals(listOf("any"), replaced("p.Caller", "anyB"))
        // hc fits neither of any's filters, leaving low.
        assertEquals(listOf("low"), replaced("p.Caller", "hc"))
        assertEquals(emptyList<String>(), replaced("p.Caller", "other"))
        // A super.hashCode() call stays an INVOKESPECIAL.
        assertTrue(classes.method("p.Caller", "anySuper").contains("INVOKESPECIAL java/lang/Object.hashCode"))
        // The annotation satisfies any's ANY rule even though the name does not.
        assertEquals(listOf("any"), replaced("p.Caller", "dep"))
        // allA passes all five: name ^all, Caller implements Runnable, superclass Object,
        // descriptor (Ljava/lang/Object;)V, and a class name matching Caller.
        assertEquals(listOf("all"), replaced("p.Caller", "allA"))
        // allB's descriptor (Ljava/lang/Object;I)V fails the descriptor filter.
        assertEquals(emptyList<String>(), replaced("p.Caller", "allB"))
        // Plain neither implements Runnable nor matches Caller.
        assertEquals(emptyList<String>(), replaced("p.Plain", "allA"))
        assertTrue(classes.unchanged("p.NoCalls"))
        // Neither any nor low is applied in SkipMe, even though only any carries the Lp/Skip
        // blocklist.
        assertEquals(emptyList<String>(), replaced("p.SkipMe", "anyA"))
    }

    @Test
    fun `two matching replacements of equal precedence fail the build`(@TempDir dir: File) {
        val e = assertThrows(Exception::class.java) {
            // Both specs match o.hashCode() with precedence 1, so neither can win.
            instrument(dir, replace("a", hash, 1) + replace("b", hash, 1), mapOf("p.A" to "package p; class A { int f(Object o) { return o.hashCode(); } }"))
        }
        assertTrue(messages(e).contains("have matching precedence numbers. Please check the instrumentation specs."), messages(e))
    }
}
