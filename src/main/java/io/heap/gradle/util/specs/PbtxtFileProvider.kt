package io.heap.gradle.util.specs

import io.heap.gradle.build.InstrumentationSpecProtos

/**
 * Provides instrumentation specs loaded from .pbtxt files.
 */
interface PbtxtFileProvider<T> {
  /**
   * Nullable result, so callers must handle a missing provider.
   */
  val pbtxtFileProvider: T?

  fun loadInstrumentationSpecs(): InstrumentationSpecProtos.InstrumentationSpecList
}
