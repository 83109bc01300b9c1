/*
 * Two-value choice stored in SpecApplicationRule.anyOrAll, beside that rule's filter list.
 */
package io.heap.gradle.util.specs.cache

enum class AnyOrAll {
    ALL,
    ANY,
}
