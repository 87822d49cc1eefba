package org.melrator.cli.api

import com.android.tools.lightbuild.internal.api.util.LumePaths
import kotlin.comparisons.compareValues

/**
 * Orders lock entries by the sort key [LumePaths.toDependencySortKey] derives from their id.
 */
internal fun DependencySortKeyComparator(): Comparator<DependencyDef> = Comparator { a, b ->
    // Both sort keys are derived again on every comparison.
    compareValues(LumePaths.toDependencySortKey(a.id), LumePaths.toDependencySortKey(b.id))
}
