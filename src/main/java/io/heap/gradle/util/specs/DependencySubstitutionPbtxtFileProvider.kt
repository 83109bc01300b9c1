/*
 * Loads instrumentation specs for a dependency that Gradle resolved to a local project instead of
 * a published module. The lazy identifier rejects any other kind of selected component by
 * throwing. loadInstrumentationSpecs then finds that project's directory, first in this build's
 * project tree and then in an included build. It merges every .pbtxt file under a fixed publishing
 * subpath into one spec list, and throws HeapGradleException when the project or that directory is
 * missing.
 */
package io.heap.gradle.util.specs

import com.google.protobuf.TextFormat

import io.heap.gradle.build.InstrumentationSpecProtos
import io.heap.gradle.util.HeapGradleException
import io.heap.gradle.util.HeapLogger

import java.io.File
import java.nio.file.Path
import kotlin.io.path.exists

import org.gradle.api.Project
import org.gradle.api.artifacts.component.ProjectComponentIdentifier
import org.gradle.api.artifacts.result.ResolvedDependencyResult

class DependencySubstitutionPbtxtFileProvider(
  dependencyResolutionResult: ResolvedDependencyResult,
  resolvedDependencyCoordinate: String,
  private val project: Project): PbtxtFileProvider<ProjectComponentIdentifier> {

  /**
   * Evaluated on first read, which is the debug log in loadInstrumentationSpecs, so a non-project
   * substitution throws there. It either throws or returns non-null, so the let block below always
   * runs.
   */
  override val pbtxtFileProvider: ProjectComponentIdentifier? by lazy {
      if (dependencyResolutionResult.selected.id !is ProjectComponentIdentifier) {
        throw HeapGradleException("Unexpected dependency substitution: " +
            "${resolvedDependencyCoordinate} -> ${dependencyResolutionResult.selected.id.displayName}.")
      }

      HeapLogger.debug("${resolvedDependencyCoordinate} has been substituted with ${dependencyResolutionResult.selected.id.displayName}.")
      dependencyResolutionResult.selected.id as ProjectComponentIdentifier
  }

  override fun loadInstrumentationSpecs(): InstrumentationSpecProtos.InstrumentationSpecList {
    HeapLogger.debug("DependencySubstitutionPbtxtFileProvider.loadInstrumentationSpecs called: $pbtxtFileProvider")
    val specs = InstrumentationSpecProtos.InstrumentationSpecList.newBuilder()
    pbtxtFileProvider?.let { substitutedProjectComponentIdentifier ->
      val specProjectDirFile = getProjectDirFromDependencySubstitution(substitutedProjectComponentIdentifier) ?:
      getProjectDirFromIncludedBuild(substitutedProjectComponentIdentifier) ?:
      throw HeapGradleException("Failed to find autocapture project ${substitutedProjectComponentIdentifier.projectPath}.")

      // Fixed location of the published spec files inside the substituted project.
      val specsDir = specProjectDirFile.toPath().resolve(Path.of("publishing", "aarFiles", "com", "heapanalytics", "android", "instrumentation"))
      if (!specsDir.exists()) {
        throw HeapGradleException("Failed to find instrumentation specs for autocapture project ${substitutedProjectComponentIdentifier.projectPath}.")
      }

      // listFiles returns null on an I/O error, which loads nothing. Its order is unspecified, so
      // repeated fields are appended in whatever order files come back.
      specsDir.toFile().listFiles { f -> f.extension == "pbtxt" }?.forEach { file ->
        HeapLogger.debug("Loading from: ${file.relativeTo(specProjectDirFile)}")
        // Each merge adds into the same builder rather than replacing earlier content.
        file.inputStream().use { TextFormat.merge(it.bufferedReader(), specs) }
      }
    }

    return specs.build()
  }

  /**
   * Finds the autocapture module project directory through project dependency substitution.
   */
  private fun getProjectDirFromDependencySubstitution(projectComponentIdentifier: ProjectComponentIdentifier): File? {
    // Null when the path is not a project of this build, which lets the caller fall back to
    // included builds.
    val projectRoot = project.rootProject.findProject(projectComponentIdentifier.projectPath)?.projectDir
    return projectRoot?.let {
      HeapLogger.info("Component ${projectComponentIdentifier.displayName} root from dependency substitution: $projectRoot")
      projectRoot
    }
  }

  /**
   * Finds the autocapture module project directory through the included build named in the
   * component's display name, optionally narrowed to the component's subdirectory.
   */
  private fun getProjectDirFromIncludedBuild(projectComponentIdentifier: ProjectComponentIdentifier): File? {
    // Splitting "a:b:c" gives ["a", "b", "c"]. "b" names the included build, "c" becomes a
    // subdirectory, and any further pieces are ignored.
    val displayNamePieces: List<String> = projectComponentIdentifier.displayName.split(":")
    if (displayNamePieces.size > 1) {
        val includeBuildName = displayNamePieces[1] // [1] is the included build
        val componentName = if (displayNamePieces.size > 2) displayNamePieces[2] else null // [2] is the component
        // includedBuild throws for an unknown name. runCatching turns that into null, so the
        // result is null.
        val includedBuild = runCatching { project.gradle.includedBuild(includeBuildName) }.getOrNull()
        val projectRoot = includedBuild?.let { if (componentName != null) File(it.projectDir, componentName) else it.projectDir }
        return projectRoot?.let {
          HeapLogger.info("Component ${projectComponentIdentifier.displayName} root from included build: $projectRoot")
          projectRoot
        }
    }

    // A display name without a colon cannot name an included build.
    return null
  }
}
