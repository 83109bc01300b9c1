package io.heap.gradle.util.semver

/**
 * Comparison behavior for pairs of pre-release identifiers and their types.
 */
operator fun PreReleaseIdentifier.compareTo(other: PreReleaseIdentifier): Int {
    val (preReleaseIdentifierStr, preReleaseType) = this
    val (otherPreReleaseIdentifierStr, otherPreReleaseType) = other

    return when {
        // A digit-only identifier always sorts below one with letters or hyphens, so 1.0.0-2 <
        // 1.0.0-a.
        preReleaseType != otherPreReleaseType -> {
            // If they are of different types, numeric takes lower precedence.
            return if (preReleaseType == Semver.PreReleaseType.NUMERIC) -1 else 1
        }
        preReleaseType == Semver.PreReleaseType.NUMERIC -> {
            // If they are both numeric, compare them as such.
            val preReleaseIdentifier = preReleaseIdentifierStr.toBigInteger()
            val otherPreReleaseIdentifier = otherPreReleaseIdentifierStr.toBigInteger()
            return preReleaseIdentifier.compareTo(otherPreReleaseIdentifier)
        }
        else -> {
            // If they are both lexical, do a normal string comparison.
            val strCompare = preReleaseIdentifierStr.compareTo(otherPreReleaseIdentifierStr)
            // The raw string difference is clamped to -1, 0 or 1.
            return when {
                strCompare < 0 -> -1
                strCompare > 0 -> 1
                else -> 0
            }
        }
    }
}
