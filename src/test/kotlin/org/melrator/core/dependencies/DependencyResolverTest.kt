/*
 * Tests DependencyResolver and MavenVersion against small Maven repositories written as folders
 * and read through file URIs. resolve builds a resolver with a cache folder and the given
 * repositories in order. It requests one coordinate, using the third colon-separated part as the
 * requested version, and passes a listener that records every reported problem. hasErrors turns
 * true as soon as anything is reported.
 */
package org.melrator.core.dependencies

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.Severity
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.dependencies.model.ResolutionContext
import org.melrator.core.dependencies.model.TargetPlatform

class DependencyResolverTest {

    @TempDir
    lateinit var dir: File

    private val problems = mutableListOf<String>()
    private val listener = object : ResolutionListener {
        override fun report(id: String, severity: Severity, message: String, cause: Throwable?, location: ProblemLocation?, detail1: Any?, detail2: Any?) {
            problems += "$severity $message"
        }
        override val hasErrors get() = problems.isNotEmpty()
    }

    private fun put(repo: String, path: String, text: String) = File(dir, "$repo/$path").apply { parentFile.mkdirs() }.writeText(text)

    /**
     * Passing groups limits the repository to those groups; passing none leaves includedGroups
     * empty.
     */
    private fun repository(name: String, vararg groups: String) = MavenRepository(name, File(dir, name).toURI().toString(), includedGroups = groups.toList())

    private fun resolve(request: String, platform: TargetPlatform, vararg repositories: MavenRepository) =
        DependencyResolver(File(dir, "cache"), repositories.toList()).resolve(
            listOf(DependencyResolver.Request(MavenCoordinate.parse(request), request.split(':')[2])), ResolutionContext(platform, 17), listener
        )

    @Test
    fun `Maven version order`() {
        // Qualifiers sort alpha, beta, rc and SNAPSHOT before the release and sp after it. Numeric
        // parts compare as numbers, so 1.10 follows 1.2.
        val ordered = listOf("1.0-alpha1", "1.0-beta", "1.0-rc1", "1.0-SNAPSHOT", "1.0", "1.0-sp", "1.0.1", "1.2", "1.10")
        assertEquals(ordered, ordered.shuffled().sortedBy { MavenVersion(it) })
        // Trailing zero parts don't count, so 1.0.0 equals 1.
        assertEquals(MavenVersion("1.0.0"), MavenVersion("1"))
    }

    @Test
    fun `Android takes the androidJvm variant and JVM the jvm one`() {
        fun variant(type: String) = """{"name": "$type", "attributes": {"org.gradle.usage": "java-runtime", "org.jetbrains.kotlin.platform.type": "$type"},
            "files": [{"name": "m-$type-1.0.jar", "url": "m-$type-1.0.jar"}]}"""
        // One module file offers a jvm and an androidJvm variant, each naming its own jar, so the
        // target platform decides which jar is fetched.
        put("r", "g/m/1.0/m-1.0.module", """{"formatVersion": "1.1", "variants": [${variant("jvm")}, ${variant("androidJvm")}]}""")
        put("r", "g/m/1.0/m-androidJvm-1.0.jar", "a")
        put("r", "g/m/1.0/m-jvm-1.0.jar", "j")

        assertEquals("g/m/1.0/m-androidJvm-1.0.jar", resolve("g:m:1.0", TargetPlatform.ANDROID, repository("r")).single().files.single().cachePath)
        assertEquals("g/m/1.0/m-jvm-1.0.jar", resolve("g:m:1.0", TargetPlatform.JVM, repository("r")).single().files.single().cachePath)
        assertEquals(emptyList<String>(), problems)
    }

    @Test
    fun `a repository that lacks a file or excludes the group is passed over`() {
        put("first", "g/m/1.0/m-1.0.pom", "<project><groupId>g</groupId><artifactId>m</artifactId><version>1.0</version></project>")
        put("other", "g/m/1.0/m-1.0.jar", "wrong")
        put("second", "g/m/1.0/m-1.0.jar", "right")

        // first has the POM but no jar, and other has a jar but only serves group h. The jar
        // therefore comes from second, the next repository in order.
        val node = resolve("g:m:1.0", TargetPlatform.JVM, repository("first"), repository("other", "h"), repository("second")).single()

        assertEquals(File(dir, "second/g/m/1.0/m-1.0.jar").toURI().toString(), node.files.single().url)
        assertEquals("right", node.files.single().file.readText())
        assertTrue(problems.isEmpty(), problems.toString())
    }
}
