/*
 * Lets a class be inspected only when Heap is enabled and the signed-jar exclusion service doesn't
 * exclude its name.
 */
package io.heap.gradle.instrumentation.inspector

import com.android.build.api.instrumentation.ClassData

internal fun InspectorParams.canHeapInspect(classData: ClassData): Boolean {
  if (!heapEnabled.get()) return false
  if (signedJarClassExclusionService.get().excludes(classData.className)) return false
  return true
}
