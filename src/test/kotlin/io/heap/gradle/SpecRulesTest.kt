/*
 * Checks how InstrumentationSpecsContainer loads spec lists written as protobuf text. It covers
 * which target kinds survive grouping, which capture and filter combinations are rejected with
 * IllegalStateException, and that converting specs to the Gradle-side form and back loses nothing.
 * The helpers build injection and replacement specs around one method, A.run()V, so each test
 * varies only the captures, target kind or application rule. invalid builds and reads a container
 * inside assertThrows and matches the message by substring.
 */
package io.heap.gradle

import com.google.protobuf.TextFormat
import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpecList
import io.heap.gradle.util.specs.InstrumentationSpecsContainer
import io.heap.gradle.util.specs.cache.toGradle
import io.heap.gradle.util.specs.cache.toProto
import io.heap.gradle.util.specs.cache.toProtoView
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Loading and validation of specs as users write them. */
class SpecRulesTest {
    /**
     * TextFormat.merge parses the text into a fresh InstrumentationSpecList builder.
     */
    private fun container(pbtxt: String) =
        InstrumentationSpecsContainer(InstrumentationSpecList.newBuilder().also { TextFormat.merge(pbtxt, it) }.build())

    private val method = """class_name: "Lcom/example/A;" name: "run" return_type: "V""""
    /**
     * kind picks the target field. Both the target and the call name A.run()V.
     */
    private fun injection(captures: String, kind: String = "implementations") =
        "specs { name: \"s\" target { $kind { $method } } call { $method } $captures }"
    private fun replacement(captures: String, rule: String) =
        "replacements { name: \"r\" target { $method } replacement { $method } $captures spec_application_rule { $rule } }"
    /**
     * Building the container and reading it both happen inside assertThrows, so a rejection from
     * either step counts.
     */
    private fun invalid(pbtxt: String, message: String, read: (InstrumentationSpecsContainer) -> Any) {
        val e = assertThrows(IllegalStateException::class.java) { read(container(pbtxt)) }
        assertTrue(e.message!!.contains(message), e.message)
    }

    @Test
    fun `unsupported target kinds are dropped`() {
        // The list holds three specs, with highest_overrides, all_methods and method targets. Only
        // one ends up grouped, under A's class name.
        val specs = container(injection("", "highest_overrides") + "specs { name: \"all\" target { all_methods {} } call { $method } }" + injection("", "method"))
        assertEquals(listOf("Lcom/example/A;"), specs.injectionSpecsGroupedByTargetNameMap.keys.toList())
        assertEquals(1, specs.injectionSpecsGroupedByTargetNameMap.values.single().size)
    }

    @Test
    fun `getfield captures need an ARG_INDEX capture before them and an object owner`() {
        // Builds a GETFIELD capture of the int field f on the given owner.
        val field = { owner: String -> "captures { field_info { getfield {} owner: \"$owner\" name: \"f\" field_descriptor: \"I\" } }" }
        val injections = { c: InstrumentationSpecsContainer -> c.injectionSpecsGroupedByTargetNameMap }
        // A GETFIELD capture placed first, with nothing before it, is rejected.
        invalid(injection(field("Lcom/example/A;")), "Every GETFIELD capture must be immediately preceded by an ARG_INDEX capture", injections)
        // A string literal just before the GETFIELD capture does not satisfy the rule; only
        // ARG_INDEX does.
        invalid(injection("captures { string_literal: \"x\" }" + field("Lcom/example/A;")), "immediately preceded", injections)
        invalid(injection("captures { arg_index: 1 }" + field("I")), "At least one GETFIELD capture has an invalid owner", injections)
        invalid(injection("captures { arg_index: 1 }" + field("[Lcom/example/A;")), "invalid owner", injections)
        // Extra argument captures in a replacement follow the same rule.
        invalid(replacement("extra_argument_" + field("Lcom/example/A;"), ""), "Every GETFIELD capture", { it.replacementSpecsGroupedByNameAndDescriptor })
        // With arg_index just before the field capture and an object owner, the spec loads and
        // groups under one key.
        assertEquals(1, injections(container(injection("captures { arg_index: 1 }" + field("Lcom/example/A;")))).size)
    }

    @Test
    fun `a replacement with an ARG_INDEX capture needs a caller method descriptor filter, under ALL`() {
        val replacements = { c: InstrumentationSpecsContainer -> c.replacementSpecsGroupedByNameAndDescriptor }
        // An ARG_INDEX capture in a replacement brings in the caller-descriptor requirement.
        val argIndex = "extra_argument_captures { arg_index: 1 }"
        val descriptor = "filters { caller_method_descriptor: \"()V\" }"
        invalid(replacement(argIndex, "filters { caller_method_regex: \"run\" }"), "A caller method descriptor filter is required", replacements)
        // Even with the descriptor filter present, ANY is rejected; only ALL, value 0, is
        // accepted.
        invalid(replacement(argIndex, "any_or_all: ANY $descriptor filters { caller_method_regex: \"run\" }"), "must have spec_application_rule.anyOrAllValue of 0 (ALL)", replacements)
        // Accepted replacements are keyed by target name plus descriptor, here run and ()V.
        assertEquals(listOf("run()V"), replacements(container(replacement(argIndex, "$descriptor filters { caller_method_regex: \"run\" }"))).keys.toList())
    }

    @Test
    fun `specs convert to the build service's form and back unchanged`() {
        val field = { op: String -> "captures { field_info { $op {} owner: \"Lcom/example/A;\" name: \"f\" field_descriptor: \"I\" } }" }
        // Every capture kind appears. The first GETFIELD comes right after arg_index: 1, so
        // validation passes.
        val captures = "captures { arg_index: 2 } captures { string_literal: \"s\" } captures { instrumented_class_name {} } " +
            "captures { instrumented_method_name {} } captures { arg_index: 1 }" + field("getfield") + field("getfield_loadthis") + field("getstatic")
        // One injection per target kind, plus all_methods and all_ordinary_methods specs carrying
        // the optional fields, so each field is round-tripped.
        val kinds = listOf("method", "implementations", "overrides", "highest_overrides").joinToString("") { injection(captures, it) } +
            "specs { name: \"a\" target { all_methods {} } call { $method } class_prefix_allowlist: \"Lp/\" instrumentation_spec_group: \"g\" }" +
            "specs { name: \"o\" description: \"d\" target { all_ordinary_methods {} } call { $method parameter_types: \"I\" method_annotations: \"Lp/A;\" } }"
        // One filter of each kind, each with the value x.
        val filters = listOf("caller_class_regex", "caller_class_superclass_name", "caller_class_interface_name", "caller_method_regex",
            "caller_method_descriptor", "caller_method_annotation").joinToString(" ") { "filters { $it: \"x\" }" }
        // The second replacement uses ANY with no ARG_INDEX capture, which validation accepts. The
        // two top-level blocklists complete the list.
        val specs = container(kinds + replacement(captures.replace("captures", "extra_argument_captures"), filters) +
            replacement("", "any_or_all: ANY filters { caller_method_regex: \"y\" }") + "class_prefix_blocklist: \"Lb/\" caller_class_prefix_invocation_blocklist: \"c/\"")
        // toGradle needs a project; a bare one from ProjectBuilder serves.
        val project = ProjectBuilder.builder().build()
        // Spec list to Gradle form and back must equal the parsed list, field for field.
        assertEquals(specs.instrumentationSpecList.specsList, specs.instrumentationSpecList.specsList.toGradle(project).toProto())
        // The whole container round-trips too: groupings and blocklists read from the view match
        // the original.
        val view = specs.toGradle(project).toProtoView()
        assertEquals(specs.injectionSpecsGroupedByTargetNameMap, view.injectionSpecsGroupedByTargetNameMap)
        assertEquals(specs.replacementSpecsGroupedByNameAndDescriptor, view.replacementSpecsGroupedByNameAndDescriptor)
        assertEquals(listOf("Lb/"), view.classPrefixBlocklist)
        assertEquals(listOf("c/"), view.callerClassPrefixInvocationBlocklist)
    }
}
