/*
 * Builds "group:module" coordinate strings; a Dependency without a group gives null.
 */
package io.heap.gradle

import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.component.ModuleComponentIdentifier

fun Dependency.dependencyCoordinate(): String? = group?.let { "$it:$name" }

fun ModuleComponentIdentifier.dependencyCoordinate(): String = "$group:$module"
