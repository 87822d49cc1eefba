/*
 * Holds lockfile contents, source-set dependency references plus locked dependency definitions,
 * and turns them into text through YamlParser.
 */
package org.melrator.cli.api

data class ModuleLock(
    val sourceSets: Map<String, List<DependencyRef>> = emptyMap(),
    val dependencies: List<DependencyDef> = emptyList()
) {
    fun serialize(): String = YamlParser.serializeLockfile(this)
}
