package io.heap.gradle.config

/**
 * Extension allowing the user to enable/disable the heap plugin, for each variant.
 */
interface HeapConfigExtension {
  /**
   * This resulting value of this property indicates whether the Heap plugin is enabled for the
   * specific variant.
   *
   * Type: [Boolean]
   */
  var enabled: Boolean?
}
