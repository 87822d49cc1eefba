/*
 * Keeps a registry of targets keyed by normalized path and command. Registration rejects duplicate
 * keys. A lookup resolves either an exact path or a pattern ending in "...", and getTargets hands
 * such patterns to getAllTargets before filtering by command. Every public method synchronizes on
 * the instance, so access to the shared map is serialized.
 */
package org.melrator.core.lifecycle

import com.android.tools.lightbuild.internal.api.RegisteredTarget
import com.android.tools.lightbuild.internal.api.TargetManager
import com.android.tools.lightbuild.internal.api.util.LumePaths

class TargetManagerImpl : TargetManager {
  private val targetMap = mutableMapOf<Pair<String, String>, RegisteredTarget>()

  private fun normalizeTarget(path: String): String {
      return LumePaths.normalizeModuleName(path)
  }

  @Synchronized
  override fun registerTarget(
    targetPath: String,
    command: String,
    target: RegisteredTarget,
  ) {
    val finalTargetName = normalizeTarget(targetPath)
    // The check uses the normalized path, so two spellings that normalize to the same name count
    // as one key for the same command.
    val previousTarget = targetMap[finalTargetName to command]
    if (previousTarget != null) {
      throw RuntimeException(
        "a task ${previousTarget.taskName} is already registered " +
          "for target path $targetPath and command $command"
      )
    }
    targetMap[finalTargetName to command] = target
  }

  @Synchronized
  override fun getTargets(targetPath: String, command: String): List<RegisteredTarget> {
      val finalTargetName = normalizeTarget(targetPath)
      // Patterns such as "//..." or "//app/..." return every matching path that is registered for
      // this command.
      if (finalTargetName == "..." || finalTargetName == "//..." || finalTargetName.endsWith("/...")) {
          return getAllTargets(finalTargetName).filterKeys { it.second == command }.values.toList()
      }

      val target = targetMap[finalTargetName to command]
      return if (target != null) listOf(target) else emptyList()
  }

  @Synchronized
  override fun getAllTargets(prefix: String): Map<Pair<String, String>, RegisteredTarget> {
    // An empty prefix is treated as "//", which returns every entry.
    val finalPrefix = if (prefix.isEmpty()) "//" else LumePaths.normalizeModuleName(prefix)
    if (finalPrefix.isEmpty() || finalPrefix == "//" || finalPrefix == "..." || finalPrefix == "//...") {
        return targetMap.toMap()
    }

    val isRecursive = finalPrefix.endsWith("/...")
    // For "//app/...", basePrefix is "//app". It matches "//app", "//app/lib" and "//app:core",
    // but not "//application".
    val basePrefix = if (isRecursive) finalPrefix.removeSuffix("...").removeSuffix("/") else finalPrefix

    return targetMap.filter { (key, _) ->
        val targetPath = key.first
        if (isRecursive) {
            targetPath == basePrefix || targetPath.startsWith("$basePrefix/") || targetPath.startsWith("$basePrefix:")
        } else {
            targetPath == basePrefix
        }
    }
  }

  @Synchronized
  override fun toString(): String {
    if (targetMap.isEmpty()) {
      return "TargetManagerImpl(empty)"
    }
    return buildString {
      appendLine("TargetManagerImpl(")
      // Entries are sorted by path plus command, so the output order does not depend on map
      // insertion order.
      targetMap.entries.sortedBy { (key, _) ->
        "${key.first}${key.second}"
      }.forEach { (key, value) ->
        appendLine("  '${key.first} -> ${key.second}' => '${value.taskName}'")
      }
      append(")")
    }
  }
}
