/*
 * Parameters for the inspector factory. Only heapEnabled is an @Input, so only changing it alters
 * the instrumentation inputs Gradle tracks. The services, variant name and project path are
 * @Internal and are ignored by up-to-date checks.
 */
package io.heap.gradle.instrumentation.inspector

import com.android.build.api.instrumentation.InstrumentationParameters

import io.heap.gradle.services.InstrumentationSpecsService
import io.heap.gradle.services.SignedJarClassExclusionService
import io.heap.gradle.services.TransformDataService

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal

internal interface InspectorParams : InstrumentationParameters {
  @get:Input
  val heapEnabled: Property<Boolean>

  @get:Internal
  val instrumentationSpecsService: Property<InstrumentationSpecsService>

  @get:Internal
  val transformDataService: Property<TransformDataService>

  @get:Internal
  val variantName: Property<String>

  @get:Internal
  val projectPath: Property<String>

  @get:Internal
  val signedJarClassExclusionService: Property<SignedJarClassExclusionService>
}
