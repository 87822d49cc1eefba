package org.melrator.cli.api

import kotlin.comparisons.compareValues
import org.melrator.core.dependencies.model.MavenCoordinate

/**
 * Orders lock entries by the position of their version-less identifier in [requestedOrder],
 * falling back to the identifier without a `-jvm` or `-android` suffix.
 */
internal fun RequestedOrderComparator(
    requestedOrder: List<String>
): Comparator<DependencyDef> = Comparator { a, b ->
    val bKey = MavenCoordinate.parse(b.id)
        .toIdentityIdentifier()

    val aKey = MavenCoordinate.parse(a.id)
        .toIdentityIdentifier()

    // An exact match wins; otherwise one trailing -jvm or -android is stripped, so `g:lib-jvm`
    // matches a requested `g:lib`.
    val aIndex = requestedOrder.indexOf(aKey).takeIf { it != -1 }
        ?: requestedOrder
            .indexOf(aKey?.removeSuffix("-jvm")?.removeSuffix("-android"))

    val bIndex = requestedOrder.indexOf(bKey).takeIf { it != -1 }
        ?: requestedOrder
            .indexOf(bKey?.removeSuffix("-jvm")?.removeSuffix("-android"))

    // Entries found in neither form get -1 and sort before all requested ones.
    compareValues(aIndex, bIndex)
}
