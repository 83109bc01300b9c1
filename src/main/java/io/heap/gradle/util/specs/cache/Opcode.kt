/*
 * Field-access kinds stored in FieldInformation.opcode; two share names with JVM opcodes.
 */
package io.heap.gradle.util.specs.cache

enum class Opcode {
    GETFIELD,
    GETFIELD_LOADTHIS,
    GETSTATIC,
}
