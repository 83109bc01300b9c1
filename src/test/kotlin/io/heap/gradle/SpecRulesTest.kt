package io.heap.gradle

import com.google.protobuf.TextFormat
import io.heap.gradle.build.InstrumentationSpecProtos.InstrumentationSpecList
import io.heap.gradle.util.specs.InstrumentationSpecsContainer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Loading and validation of specs as users write them. */
class SpecRulesTest {
    private fun container(pbtxt: String) =
        InstrumentationSpecsContainer(InstrumentationSpecList.newBuilder().also { TextFormat.merge(pbtxt, it) }.build())

    private val method = """class_name: "Lcom/example/A;" name: "run" return_type: "V""""
    private fun injection(captures: String, kind: String = "implementations") =
        "specs { name: \"s\" target { $kind { $method } } call { $method } $captures }"
    private fun replacement(captures: String, rule: String) =
        "replacements { name: \"r\" target { $method } replacement { $method } $captures spec_application_rule { $rule } }"
    private fun invalid(pbtxt: String, message: String, read: (InstrumentationSpecsContainer) -> Any) {
        val e = assertThrows(IllegalStateException::class.java) { read(container(pbtxt)) }
        assertTrue(e.message!!.contains(message), e.message)
    }

    @Test
    fun `unsupported target kinds are dropped`() {
        val specs = container(injection("", "highest_overrides") + "specs { name: \"all\" target { all_methods {} } call { $method } }" + injection("", "method"))
        assertEquals(listOf("Lcom/example/A;"), specs.injectionSpecsGroupedByTargetNameMap.keys.toList())
        assertEquals(1, specs.injectionSpecsGroupedByTargetNameMap.values.single().size)
    }

    @Test
    fun `getfield captures need an ARG_INDEX capture before them and an object owner`() {
        val field = { owner: String -> "captures { field_info { getfield {} owner: \"$owner\" name: \"f\" field_descriptor: \"I\" } }" }
        val injections = { c: InstrumentationSpecsContainer -> c.injectionSpecsGroupedByTargetNameMap }
        invalid(injection(field("Lcom/example/A;")), "Every GETFIELD capture must be immediately preceded by an ARG_INDEX capture", injections)
        invalid(injection("captures { string_literal: \"x\" }" + field("Lcom/example/A;")), "immediately preceded", injections)
        invalid(injection("captures { arg_index: 1 }" + field("I")), "At least one GETFIELD capture has an invalid owner", injections)
        invalid(injection("captures { arg_index: 1 }" + field("[Lcom/example/A;")), "invalid owner", injections)
        invalid(replacement("extra_argument_" + field("Lcom/example/A;"), ""), "Every GETFIELD capture", { it.replacementSpecsGroupedByNameAndDescriptor })
        assertEquals(1, injections(container(injection("captures { arg_index: 1 }" + field("Lcom/example/A;")))).size)
    }

    @Test
    fun `a replacement with an ARG_INDEX capture needs a caller method descriptor filter, under ALL`() {
        val replacements = { c: InstrumentationSpecsContainer -> c.replacementSpecsGroupedByNameAndDescriptor }
        val argIndex = "extra_argument_captures { arg_index: 1 }"
        val descriptor = "filters { caller_method_descriptor: \"()V\" }"
        invalid(replacement(argIndex, "filters { caller_method_regex: \"run\" }"), "A caller method descriptor filter is required", replacements)
        invalid(replacement(argIndex, "any_or_all: ANY $descriptor filters { caller_method_regex: \"run\" }"), "must have spec_application_rule.anyOrAllValue of 0 (ALL)", replacements)
        assertEquals(listOf("run()V"), replacements(container(replacement(argIndex, "$descriptor filters { caller_method_regex: \"run\" }"))).keys.toList())
    }
}
