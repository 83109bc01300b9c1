package io.heap.gradle.util.semver

import io.heap.gradle.util.HeapLogger

/**
 * A semantic version made of major, minor and patch numbers, an optional
 * pre-release part and optional build metadata.
 *
 * Build metadata is kept as an untyped string and is not parsed or normalized.
 */
data class Semver(
    private val majorVersion: Int,
    private val minorVersion: Int,
    private val patch: Int,
    private val preRelease: String? = null,
    private val metadata: String? = null
) : Comparable<Semver> {

    /**
     * A null pre-release gives an empty list; "alpha.1" becomes [(alpha, LEXICAL), (1, NUMERIC)].
     */
    private val preReleaseIdentifiers: List<PreReleaseIdentifier> =
        preRelease?.split(".")?.map { it to PreReleaseType.getPreReleaseTypeForString(it) }.orEmpty()

    companion object {
        private const val NUMERIC_IDENTIFIER_RE = "0|[1-9]\\d*" // number with no leading zeroes
        private const val ALPHANUMERIC_CHAR_RE = "[a-zA-Z0-9-]"
        private const val NON_NUMERIC_CHAR_RE = "[a-zA-Z-]"
        // At least one letter or hyphen is required, so digit-only parts must match the numeric
        // rule and leading zeroes like 01 are rejected.
        private const val LEXICAL_IDENTIFIER_RE = "${ALPHANUMERIC_CHAR_RE}*${NON_NUMERIC_CHAR_RE}+$ALPHANUMERIC_CHAR_RE*"
        private const val MAJOR_RE = NUMERIC_IDENTIFIER_RE
        private const val MINOR_RE = NUMERIC_IDENTIFIER_RE
        private const val PATCH_RE = NUMERIC_IDENTIFIER_RE
        // each pre-release identifier is a number with no leading zeroes, or a lexical identifier
        private const val PRE_RELEASE_RE =
            "-($NUMERIC_IDENTIFIER_RE|$LEXICAL_IDENTIFIER_RE)(\\.($NUMERIC_IDENTIFIER_RE|$LEXICAL_IDENTIFIER_RE))*"
        private const val METADATA_RE = "\\+[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*"
        // Groups: 1-3 are major/minor/patch, 4 is the whole pre-release with its hyphen, 5-7 are
        // its inner parts, 8 is metadata with its plus, and 9 is its inner part.
        private val regex = """^($MAJOR_RE)\.($MINOR_RE)\.($PATCH_RE)($PRE_RELEASE_RE)?($METADATA_RE)?$""".toRegex()

        /**
         * Returns a [Semver] with major/minor/patch numbers, optional pre-release identifier, and optional metadata,
         * by parsing versions values in x.y.z[-pre][+meta] format as per the semantic versioning spec.
         *
         * If the given [versionString] is not in that format, we gracefully return null and log the error to build output.
         */
        fun parse(versionString: String): Semver? {
            // matchEntire requires the whole string to match, so surrounding spaces or a leading v
            // are rejected.
            val matchResult = regex.matchEntire(versionString)

            if (matchResult == null) {
                HeapLogger.error("Invalid semver value detected: (semver = $versionString).")
                return null
            }

            // value at index 0 is the entire versionString, so all regex group values start at index 1
            val majorVersion = matchResult.groups[1]?.value?.toIntOrNull()
            val minorVersion = matchResult.groups[2]?.value?.toIntOrNull()
            val patch = matchResult.groups[3]?.value?.toIntOrNull()

            // The regex admits only digits, so a null here means the value exceeds Int range, e.g.
            // 3000000000.
            if (majorVersion == null) {
                HeapLogger.error("Invalid major version value for semver: (semver = $versionString; major version = $majorVersion).")
                return null
            }

            if (minorVersion == null) {
                HeapLogger.error("Invalid minor version value for semver: (semver = $versionString; minor version = $minorVersion).")
                return null
            }

            if (patch == null) {
                HeapLogger.error("Invalid patch value for semver: (semver = $versionString; patch = $patch).")
                return null
            }

            // trim the leading hyphen/+ from regex result value
            val preRelease = matchResult.groups[4]?.value?.substring(1)
            // Group 8 holds metadata only because the pre-release pattern has exactly three
            // capture groups, so adding one there would shift this index.
            val metadata = matchResult.groups[8]?.value?.substring(1)

            return Semver(majorVersion, minorVersion, patch, preRelease, metadata)
        }
    }

    enum class PreReleaseType {
        // Numeric identifier, consisting of only digits. Same type behavior is
        // to compare identifiers via numerical comparison.
        NUMERIC,

        // Lexical identifier, consisting of alphabet with digits/hyphen. Same type
        // behavior is to compare identifiers via ASCII comparison order.
        LEXICAL;

        companion object {
            private val numericalRegex = "^\\d+$".toRegex()

            fun getPreReleaseTypeForString(preRelease: String): PreReleaseType {
                return if (numericalRegex.matches(preRelease)) {
                    NUMERIC
                } else {
                    LEXICAL
                }
            }
        }
    }

    /**
     * Returns -1 if this Semver object possesses a lower precedence than [other],
     * 0 if this object and [other] possess the same precedence, and 1 if this
     * object possesses a higher precedence than [other].
     *
     * For the overall version string, precedence is compared first by major version, then minor version, then patch version.
     *
     * In the case of a tie for a given field value, the pre-release comparison order is:
     * - Pre-release version has a lower precedence than a normal version. For example, 1.0.0-alpha < 1.0.0.
     * - Identifiers consisting of only digits are compared numerically. For example, 1.0.0-2 < 1.0.0-10
     * - Identifiers with letters or hyphens are compared lexically in ASCII sort order. For example, 1.0.0-alpha < 1.0.0-beta
     * - Numeric identifiers always have lower precedence than non-numeric identifiers. For example, 1.0.0-2 < 1.0.0-a
     * - A larger set of pre-release fields has a higher precedence if all of the preceding identifiers are equal. For example, 1.0.0-alpha.1 < 1.0.0-alpha.1.0
     */
    override fun compareTo(other: Semver): Int {
        // Data-class equality includes metadata, so 1.0.0+a and 1.0.0+b skip this shortcut yet
        // still compare as 0 below, since metadata never affects precedence.
        if (this == other) {
            return 0
        }

        if (majorVersion.compareTo(other.majorVersion) != 0) {
            return majorVersion.compareTo(other.majorVersion)
        }

        if (minorVersion.compareTo(other.minorVersion) != 0) {
            return minorVersion.compareTo(other.minorVersion)
        }

        if (patch.compareTo(other.patch) != 0) {
            return patch.compareTo(other.patch)
        }

        // A release outranks any pre-release with the same numbers: 1.0.0 > 1.0.0-alpha.
        if (preReleaseIdentifiers.isEmpty() && other.preReleaseIdentifiers.isNotEmpty()) {
            return 1
        }

        if (other.preReleaseIdentifiers.isEmpty() && preReleaseIdentifiers.isNotEmpty()) {
            return -1
        }

        // zip stops at the shorter list; leftover identifiers are settled by the size comparison
        // below.
        val preReleaseIdentifierZip = preReleaseIdentifiers.zip(other.preReleaseIdentifiers)

        val preReleaseIdentifierZipComparisonResults = preReleaseIdentifierZip.map {
            it.first.compareTo(it.second)
        }

        // With all shared identifiers equal, the longer list wins: alpha.1 vs alpha.1.0 compares
        // sizes 2 and 3, giving -1.
        return preReleaseIdentifierZipComparisonResults.firstOrNull { it != 0 }
            ?: preReleaseIdentifiers.size.compareTo(other.preReleaseIdentifiers.size)
    }
}
