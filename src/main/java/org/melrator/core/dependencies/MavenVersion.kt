/*
 * Parses a version string once into a list of numbers and qualifier words. Two versions are then
 * compared item by item, the shorter list padded with missing items. equals follows that
 * comparison, and hashCode uses the parsed list.
 */
package org.melrator.core.dependencies

import java.math.BigInteger

/**
 * A version ordered the way Maven orders them: numeric parts compare as numbers, trailing zeros
 * do not count ("1.0" equals "1"), and qualifiers rank
 * alpha < beta < milestone < rc < snapshot < release < sp < any other text (alphabetically).
 * A number always ranks above a qualifier in the same place, so "1.0.1" > "1.0-sp".
 */
class MavenVersion(val value: String) : Comparable<MavenVersion> {

    private val items: List<Any> = parse(value.trim().lowercase())

    override fun compareTo(other: MavenVersion): Int {
        for (i in 0 until maxOf(items.size, other.items.size)) {
            val c = compareItems(items.getOrNull(i), other.items.getOrNull(i))
            if (c != 0) return c
        }
        return 0
    }

    override fun equals(other: Any?): Boolean = other is MavenVersion && compareTo(other) == 0

    override fun hashCode(): Int = items.hashCode()

    override fun toString(): String = value

    private companion object {
        val QUALIFIERS = listOf("alpha", "beta", "milestone", "rc", "snapshot", "", "sp")
        val ALIASES = mapOf("a" to "alpha", "b" to "beta", "m" to "milestone", "cr" to "rc", "ga" to "", "final" to "", "release" to "")

        /** Splits at '.', '-', '_' and at every switch between digits and letters. */
        fun parse(text: String): List<Any> {
            // Example: `1.0-RC1` lowercases and splits into 1, 0, rc, 1. Aliases map `m` to
            // milestone, and `ga`, `final` and `release` to the release rank.
            val items = Regex("[0-9]+|[^0-9.\\-_]+").findAll(text).map { m ->
                m.value.toBigIntegerOrNull() ?: ALIASES[m.value] ?: m.value
            }.toMutableList()
            // Trailing zeros and release markers are dropped, so "1.0", "1" and "1.0-ga" are equal.
            while (items.isNotEmpty() && (items.last() == BigInteger.ZERO || items.last() == "")) items.removeAt(items.size - 1)
            return items
        }

        /** A missing item stands for 0 (against a number) or a release (against a qualifier). */
        fun compareItems(a: Any?, b: Any?): Int = when {
            a is BigInteger && b is BigInteger -> a.compareTo(b)
            // Example: `1.0-rc1` against `1.0`, which parses to just 1. Item 1 compares 0 with a
            // missing item, a tie; item 2 compares rc with a release, so `1.0-rc1` is lower.
            a is BigInteger -> if (b == null) a.signum() else 1
            b is BigInteger -> if (a == null) -b.signum() else -1
            else -> compareQualifiers(a as String? ?: "", b as String? ?: "")
        }

        fun compareQualifiers(a: String, b: String): Int {
            // Known qualifiers rank by list position. Unknown words share the rank after sp and
            // then compare alphabetically.
            val ra = QUALIFIERS.indexOf(a).let { if (it == -1) QUALIFIERS.size else it }
            val rb = QUALIFIERS.indexOf(b).let { if (it == -1) QUALIFIERS.size else it }
            return if (ra != rb) ra.compareTo(rb) else a.compareTo(b)
        }
    }
}
