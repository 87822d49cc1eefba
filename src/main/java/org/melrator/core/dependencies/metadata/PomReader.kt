/*
 * Builds an effective POM in two stages. inherit walks the parent chain recursively, loading each
 * parent through load and merging it into a raw Model. read then resolves properties, substitutes
 * them into every dependency field, and expands BOM imports by calling read on each. Finally it
 * fills missing dependency versions and scopes from the merged management. Parents and imports
 * share one depth counter.
 */
package org.melrator.core.dependencies.metadata

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.melrator.core.dependencies.util.PropertyResolver
import org.w3c.dom.Element

/**
 * Reads a POM into its effective form: the parent chain merged in, `${…}` properties replaced,
 * BOMs imported into `dependencyManagement`, and dependency versions filled from it.
 *
 * @param load Finds the POM file of a parent or an imported BOM (group, artifact, version), or null.
 */
class PomReader(private val load: (String, String, String) -> File?) {

    data class Dep(
        val groupId: String,
        val artifactId: String,
        val version: String?,
        val classifier: String?,
        val type: String,
        val scope: String?,
        val optional: Boolean
    ) {
        /**
         * Version and scope are not part of the key, so the same module with another type or
         * classifier is a distinct entry.
         */
        val key: String get() = "$groupId:$artifactId:$type:${classifier.orEmpty()}"
    }

    /**
     * @property dependencies All declared dependencies, inherited ones included, with versions
     * filled from [managed] where they had none.
     * @property managed `dependencyManagement`, imported BOMs included.
     * @property hasGradleMetadata Whether the POM says its module also publishes `.module` metadata.
     */
    data class Pom(
        val groupId: String,
        val artifactId: String,
        val version: String,
        val packaging: String,
        val dependencies: List<Dep>,
        val managed: List<Dep>,
        val hasGradleMetadata: Boolean
    )

    /** The POM as written, with its parent's elements merged in but nothing substituted yet. */
    private class Model(
        val groupId: String,
        val artifactId: String,
        val version: String,
        val packaging: String,
        val properties: Map<String, String>,
        val dependencies: List<Dep>,
        val managed: List<Dep>
    )

    fun read(file: File, depth: Int = 0): Pom {
        val model = inherit(file, depth)
        /**
         * The project and pom names are added last, so they replace any property of the same name.
         */
        val props = PropertyResolver.resolveProperties(
            model.properties + mapOf(
                "project.groupId" to model.groupId, "project.artifactId" to model.artifactId, "project.version" to model.version,
                "pom.groupId" to model.groupId, "pom.artifactId" to model.artifactId, "pom.version" to model.version
            )
        )
        fun Dep.sub() = Dep(
            s(groupId, props), s(artifactId, props), version?.let { s(it, props) }, classifier?.let { s(it, props) },
            s(type, props), scope?.let { s(it, props) }, optional
        )
        val declared = model.managed.map { it.sub() }
        /**
         * Only scope import with type pom is an import; an import of another type stays an
         * ordinary managed entry.
         */
        val (imports, own) = declared.partition { it.scope == "import" && it.type == "pom" }
        // Managed entries written in this POM or its parents win over those of imported BOMs.
        val managed = (own + imports.flatMap { bom ->
            val version = bom.version ?: error("Imported BOM ${bom.groupId}:${bom.artifactId} has no version")
            val bomFile = load(bom.groupId, bom.artifactId, version)
                ?: error("Could not find imported BOM ${bom.groupId}:${bom.artifactId}:$version")
            // Going through read lets each BOM bring its own parents and nested imports, one level
            // deeper.
            read(bomFile, depth + 1).managed
        }).distinctBy { it.key }
        val managedByKey = managed.associateBy { it.key }
        val dependencies = model.dependencies.map { it.sub() }.map { dep ->
            val m = managedByKey[dep.key]
            // Example: a versionless `g:a` with a managed `g:a` at 1.4, scope runtime, gets 1.4
            // and runtime; declared values are never replaced.
            dep.copy(version = dep.version ?: m?.version, scope = dep.scope ?: m?.scope)
        }
        /**
         * Only this file's own text is searched for the marker, not its parents'.
         */
        val text = file.readText()
        return Pom(s(model.groupId, props), s(model.artifactId, props), s(model.version, props), s(model.packaging, props),
            dependencies, managed, GRADLE_METADATA_MARKER in text)
    }

    private fun inherit(file: File, depth: Int): Model {
        // Depth starts at 0 and grows by one per parent or import, so a chain of 20 files reads
        // and the 21st fails.
        check(depth < MAX_DEPTH) { "POM parents or imports nest deeper than $MAX_DEPTH levels at ${file.name}" }
        val root = parseXml(file)
        val parentEl = root.child("parent")
        val parent = parentEl?.let {
            val (g, a, v) = listOf("groupId", "artifactId", "version").map { k -> it.text(k) ?: error("Parent of ${file.name} lacks $k") }
            inherit(load(g, a, v) ?: error("Could not find parent POM $g:$a:$v of ${file.name}"), depth + 1)
        }
        // groupId and version fall back to the parent's. artifactId and packaging are never
        // inherited, and packaging defaults to jar.
        val groupId = root.text("groupId") ?: parent?.groupId ?: error("${file.name} has no groupId")
        val version = root.text("version") ?: parent?.version ?: error("${file.name} has no version")
        val properties = root.child("properties")?.children()?.associate { it.tagName to it.textContent.trim() }.orEmpty()
        // Entries of the child override the parent's entries with the same key.
        return Model(
            groupId, root.text("artifactId") ?: error("${file.name} has no artifactId"), version,
            root.text("packaging") ?: "jar",
            parent?.properties.orEmpty() + mapOfNotNull("project.parent.groupId" to parent?.groupId, "project.parent.version" to parent?.version) + properties,
            (deps(root.child("dependencies")) + parent?.dependencies.orEmpty()).distinctBy { it.key },
            (deps(root.child("dependencyManagement")?.child("dependencies")) + parent?.managed.orEmpty()).distinctBy { it.key }
        )
    }

    /**
     * A missing groupId or artifactId becomes empty text, and only the exact text true marks a
     * dependency optional.
     */
    private fun deps(list: Element?): List<Dep> = list?.children()?.filter { it.tagName == "dependency" }?.map {
        Dep(
            it.text("groupId") ?: "", it.text("artifactId") ?: "", it.text("version"), it.text("classifier"),
            it.text("type") ?: "jar", it.text("scope"), it.text("optional") == "true"
        )
    }.orEmpty()

    private fun parseXml(file: File): Element {
        val factory = DocumentBuilderFactory.newInstance()
        // POMs need no DTDs or external entities; refusing them keeps a hostile file from reading local files.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        return factory.newDocumentBuilder().parse(file).documentElement
    }

    private fun Element.children(): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

    private fun Element.child(name: String): Element? = children().firstOrNull { it.tagName == name }

    /**
     * A blank element counts as absent.
     */
    private fun Element.text(name: String): String? = child(name)?.textContent?.trim()?.takeIf { it.isNotEmpty() }

    private fun s(text: String, props: Map<String, String>) = PropertyResolver.substitute(text, props)

    private fun mapOfNotNull(vararg pairs: Pair<String, String?>): Map<String, String> =
        pairs.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()

    companion object {
        const val GRADLE_METADATA_MARKER = "published-with-gradle-metadata"
        private const val MAX_DEPTH = 20
    }
}
