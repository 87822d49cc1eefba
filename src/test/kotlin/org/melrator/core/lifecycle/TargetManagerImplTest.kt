/*
 * Tests TargetManagerImpl as a registry of targets keyed by path and command. It covers wildcard
 * lookup, refusal of duplicates and registration from many threads. Paths written as //a, :a or a
 * name the same target, as the duplicate test shows.
 */
package org.melrator.core.lifecycle

import com.android.tools.lightbuild.internal.api.RegisteredTarget
import com.android.tools.lightbuild.internal.api.plugin.Target
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.melrator.core.model.DefaultProject

class TargetManagerImplTest {
    private val project = DefaultProject("t", "", "", "", "", File("t"), null, "2.3.20", 17)
    /**
     * Each target's task name is the string passed in, so lookups can be checked by task name
     * alone.
     */
    private fun target(task: String) = RegisteredTarget(project, Target(), task, description = task)

    @Test
    fun `wildcards match a path and everything below it, for one command`() {
        val manager = TargetManagerImpl()
        for (path in listOf("//a", "//a:main:apk", "//a/b", "//ab", "//c")) manager.registerTarget(path, "build", target(path))
        manager.registerTarget("a:test", "test", target("a-test"))

        // //a/... matches //a, its colon sub-targets and //a/b, but not //ab, which only shares
        // the letters.
        assertEquals(listOf("//a", "//a:main:apk", "//a/b"), manager.getTargets("//a/...", "build").map { it.taskName })
        assertEquals(listOf("a-test"), manager.getTargets("//a/...", "test").map { it.taskName })
        // The five build targets matched by //... plus the one test target matched by ... add up
        // to six.
        assertEquals(6, manager.getTargets("//...", "build").size + manager.getTargets("...", "test").size)
        // getAllTargets with :a returns only the exact path //a under build; a:test is a different
        // path.
        assertEquals(setOf("//a" to "build"), manager.getAllTargets(":a").keys)
    }

    @Test
    fun `a second target for the same path and command is refused, whatever the spelling`() {
        val manager = TargetManagerImpl()
        manager.registerTarget("//a", "build", target("first"))
        manager.registerTarget("//a", "test", target("other command"))

        val e = assertThrows<RuntimeException> { manager.registerTarget(":a", "build", target("second")) }
        // The message echoes the path as it was spelled, :a; the test command under //a does not
        // count as a clash.
        assertEquals("a task first is already registered for target path :a and command build", e.message)
        assertEquals("first", manager.getTargets("a", "build").single().taskName)
    }

    @Test
    fun `targets registered from several threads at once are all kept`() {
        val manager = TargetManagerImpl()
        val threads = (1..8).map { t -> Thread { repeat(2000) { manager.registerTarget("//m$t/t$it", "build", target("m$t")) } } }
        threads.forEach { it.start() }
        threads.forEach { it.join() }

        // Eight threads each register 2000 distinct paths, and the empty path returns all 16000
        // entries.
        assertEquals(16000, manager.getAllTargets("").size)
    }
}
