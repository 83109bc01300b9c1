/*
 * Verbosity levels from least to most; HeapLogger compares them by declaration order.
 */
package io.heap.gradle.util

enum class LogLevel {
    NONE,
    ERROR,
    INFO,
    DEBUG,
    TRACE
}
