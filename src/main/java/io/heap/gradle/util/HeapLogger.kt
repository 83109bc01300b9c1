package io.heap.gradle.util

/**
 * Prints plugin messages to the console when their level is enabled by [logLevel].
 */
object HeapLogger {

    /**
     * At the default INFO, error and info messages print, while debug and trace are dropped.
     */
    var logLevel: LogLevel = LogLevel.INFO

    fun error(msg: String) {
        if (logLevel >= LogLevel.ERROR) println("Heap Gradle Plugin (ERROR): $msg")
    }

    fun info(msg: String) {
        if (logLevel >= LogLevel.INFO) println("Heap Gradle Plugin (INFO): $msg")
    }

    fun debug(msg: String) {
        // Debug output is tagged DEV, not DEBUG.
        if (logLevel >= LogLevel.DEBUG) println("Heap Gradle Plugin (DEV): $msg")
    }

    fun trace(msg: String) {
        if (logLevel >= LogLevel.TRACE) println("Heap Gradle Plugin (TRACE): $msg")
    }

}
