/*
 * Pairs each dot-separated pre-release identifier with its numeric or lexical type, which decides
 * how identifiers are compared.
 */
package io.heap.gradle.util.semver

typealias PreReleaseIdentifier = Pair<String, Semver.PreReleaseType>
