/*
 * Converts module and dependency identifiers between three forms: a canonical module name starting
 * with "//", a colon-separated Gradle project or task path, and a relative filesystem path or
 * hyphenated artifact name. Most conversions first pass input through normalizeModuleName, which
 * strips quotes and project(...) or testFixtures(...) wrappers and maps empty input to "root".
 * toFileSystemPath also drops a trailing known target suffix, and getSafeArtifactName builds on
 * that result. Each Project overload uses "root" when the project's targetPath is empty and the
 * project's name otherwise. The object holds no mutable state, only constants and a fixed suffix
 * set.
 */
package com.android.tools.lightbuild.internal.api.util

import com.android.tools.lightbuild.internal.api.Project
import java.io.File
import java.nio.file.InvalidPathException
import java.nio.file.Paths

/**
 * Утилиты для работы с путями и именами в Lume.
 * Инкапсулирует всю логику конвертации между форматами путей (Lume -> Gradle -> FS).
 */
internal object LumePaths {

    // Константы файловой системы
    const val MODULE_FILE_NAME = "lightbuild.yaml"
    const val PROJECT_FILE_NAME = "project.lightbuild.yaml"
    const val LOCK_FILE_NAME = "resolved.deps"
    const val LUME_EXT = ".yaml"

    // Служебные папки
    const val DOT_LUME_FOLDER = ".lightbuild"
    const val GRADLE_EXPORT_DIR = ".lightbuild/gradle"

    // Известные суффиксы, которые обозначают targets внутри модуля
    private val KNOWN_TARGET_SUFFIXES = setOf(
            "main",
            "test",
            "testFixtures",
            "androidTest",
            "integrationTest"
    )

    // =========================================================================
    // Dependency Classification & Parsing
    // =========================================================================

    fun isModuleReference(path: String): Boolean {
        // Quotes and surrounding whitespace are removed before the prefix checks, so "\":app\""
        // counts as a module reference while "com.foo:bar:1.0" does not.
        val cleanPath = unquote(path.trim())
        return cleanPath.startsWith("//") ||
                cleanPath.startsWith("/") ||
                cleanPath.startsWith(":") ||
                cleanPath.startsWith(File.separator) ||
                cleanPath.startsWith("project(") || // Gradle-тайп DSL
                cleanPath.startsWith("testFixtures(")
    }

    /**
     * Any string that fails the module-prefix checks, including an empty one, is treated as
     * external.
     */
    fun isExternalDependency(id: String): Boolean = !isModuleReference(id)

    /**
     * Нормализует имя модуля к каноничному формату Lume (//path/to/module).
     */
    fun normalizeModuleName(path: String): String {
        // Both the platform separator and backslashes become "/", so Windows-style input
        // normalizes the same way as Unix-style input.
        var current = unquote(path.trim()).replace(File.separator, "/").replace("\\", "/")
        var previous: String? = null

        // The loop runs until a pass changes nothing, so nested wrappers are peeled one per pass:
        // testFixtures(project(":lib")) becomes project(":lib"), then ":lib", and the result is
        // "//lib".
        while (current != previous) {
            previous = current
            when {
                current.startsWith("project(") -> {
                    // Example: project(':app:core') becomes ':app:core' and then :app:core; inner
                    // colons stay, so the final name is "//app:core".
                    current = current.substringAfter("project(").substringBeforeLast(")").trim().trim('"', '\'')
                }
                current.startsWith("testFixtures(") -> {
                    current = current.substringAfter("testFixtures(").substringBeforeLast(")").trim().trim('"', '\'')
                }
            }
        }

        val result = current.trim()
        return when {
            // Empty input and the literal "root" both map to the sentinel "root", which callers
            // test for instead of a "//" path.
            result.isEmpty() -> "root"
            result == "root" -> "root"
            result.startsWith("//") -> result
            result.startsWith("/") -> "//${result.removePrefix("/")}"
            result.startsWith(":") -> "//${result.removePrefix(":")}"
            else -> "//$result"
        }
    }

    fun unquote(path: String): String {
        // One pair of double quotes is removed first, then one pair of single quotes, so "'x'"
        // wrapped in double quotes also reduces to x.
        return path.removeSurrounding("\"").removeSurrounding("'")
    }

    // =========================================================================
    // Gradle Translation
    // =========================================================================

    fun toGradlePath(lumePath: String): String {
        val normalized = normalizeModuleName(lumePath)
        // Example: "//a/b" becomes ":a:b", and "root" or an empty name becomes ":".
        if (normalized == "root") return ":"
        val clean = normalized.removePrefix("//")
        return ":" + clean.replace("/", ":")
    }

    fun toGradlePath(project: Project): String {
        val name = if (project.targetPath.isEmpty()) "root" else project.name
        return toGradlePath(name)
    }

    // =========================================================================
    // Filesystem Mapping (Target-aware)
    // =========================================================================

    /**
     * Конвертирует каноничный путь модуля (&#47;&#47;path/to/app.test) в относительный
     * путь файловой системы (path/to/app), отбрасывая известный суффикс target.
     */
    fun toFileSystemPath(lumePath: String): String {
        // Example: "//path/to/app.test" splits into dirPart "path/to" and namePart "app.test";
        // "test" is a known suffix, so the result is "path/to/app".
        val normalized = normalizeModuleName(lumePath)
        if (normalized == "root") return ""
        val path = normalized.removePrefix("//")

        // Логика отделения target-суффикса:
        // 1. Находим последний сегмент пути.
        // 2. Если внутри сегмента есть точка и то, что после неё — это известный тип target,
        //    отбрасываем суффикс и оставляем только имя модуля.

        val lastSlashIndex = path.lastIndexOf('/')
        val dirPart = if (lastSlashIndex >= 0) path.substring(0, lastSlashIndex) else ""
        val namePart = if (lastSlashIndex >= 0) path.substring(lastSlashIndex + 1) else path

        val lastDotIndex = namePart.lastIndexOf('.')
        // Only the last dot of the last segment is checked, so "//lib.v2" keeps its name because
        // "v2" is not a known suffix.
        if (lastDotIndex >= 0) {
            val extension = namePart.substring(lastDotIndex + 1)
            if (extension in KNOWN_TARGET_SUFFIXES) {
                val modulePart = namePart.substring(0, lastDotIndex)
                return if (dirPart.isNotEmpty()) "$dirPart/$modulePart" else modulePart
            }
        }

        // Если это не таргет, возвращаем путь как есть
        return path
    }

    fun toFileSystemPath(project: Project): String {
        val name = if (project.targetPath.isEmpty()) "root" else project.name
        return toFileSystemPath(name)
    }

    // =========================================================================
    // Artifacts & Target Naming
    // =========================================================================

    fun getSafeArtifactName(moduleName: String): String {
        val insidePath = toFileSystemPath(moduleName)
        // The root module has an empty filesystem path, so it gets the fixed name "root" instead
        // of an empty artifact name.
        if (insidePath.isEmpty()) return "root"
        // Example: "//path/to/app.test" becomes "path/to/app" and then "path-to-app".
        return insidePath.replace("/", "-")
    }

    fun getSafeArtifactName(project: Project): String {
        val name = if (project.targetPath.isEmpty()) "root" else project.name
        return getSafeArtifactName(name)
    }

    fun getQualifiedTaskName(moduleName: String, taskName: String): String {
        // Both "root" and ":" are checked before normalizing, so a root task comes out as ":build"
        // rather than under a "//" prefix.
        if (moduleName == "root" || moduleName == ":") return ":$taskName"
        val normalizedModule = LumePaths.normalizeModuleName(moduleName)
        return "${normalizedModule}:$taskName"
    }

    fun getQualifiedTaskName(project: Project, taskName: String): String {
        val name = if (project.targetPath.isEmpty()) "root" else project.name
        return getQualifiedTaskName(name, taskName)
    }

    fun splitTaskName(qualifiedTaskName: String): Pair<String, String> {
        // The task name is taken after the last colon, so "//app:core:build" splits into module
        // "//app:core" and task "build".
        val lastColonIndex = qualifiedTaskName.lastIndexOf(':')
        if (lastColonIndex == -1) return "root" to qualifiedTaskName
        val modulePrefix = qualifiedTaskName.substring(0, lastColonIndex)
        val taskName = qualifiedTaskName.substring(lastColonIndex + 1)
        // An empty prefix, as in ":build", and a string with no colon both resolve to the "root"
        // module.
        return (if (modulePrefix.isEmpty()) "root" else normalizeModuleName(modulePrefix)) to taskName
    }

    fun toGradleTaskPath(qualifiedTaskName: String): String {
        val (modulePrefix, taskName) = splitTaskName(qualifiedTaskName)
        val gradleModulePath = toGradlePath(modulePrefix)
        // Example: "//a/b:assemble" gives module ":a:b" and then ":a:b:assemble"; a root task
        // gives ":assemble" with no doubled colon.
        return if (gradleModulePath == ":") ":$taskName"
        else "$gradleModulePath:$taskName"
    }

    /**
     * Генерирует путь к итоговому файлу артефакта на основе шаблона.
     * Поддерживает "${output}", "${packaging}", "${moduleName}", "${extensionName}";
     * любой другой параметр приводит к IllegalArgumentException.
     * Форматирование (регистр первой буквы) зависит от регистра имени переменной:
     * - ${output} -> значение как есть
     * - ${Output} -> "App-debug" (первая заглавная)
     */
    fun getOutputFilePath(
        template: String,
        output: String,
        packaging: String,
        moduleName: String,
        extensionName: String
    ): String {
        fun applyCase(rawValue: String, key: String): String {
            // The case of the placeholder's first letter decides the formatting: ${Output} with
            // output "app-debug" yields "App-debug", while ${output} yields the value unchanged.
            val isFirstCharUpperCase = key.firstOrNull()?.isUpperCase() ?: false
            if (!isFirstCharUpperCase) {
                return rawValue
            }
            if (rawValue.isEmpty()) {
                return rawValue
            }
            val first = rawValue[0]
            val firstUpper = if (first.isLowerCase()) first.titlecase() else first.toString()
            val rest = rawValue.substring(1)
            return firstUpper + rest
        }

        // Matches both ${key} and bare $key; a bare key ends at the first character outside
        // letters, digits and underscore, so "$moduleName.apk" replaces only moduleName.
        val regex = Regex("""\$(?:\{([a-zA-Z0-9_]+)\}|([a-zA-Z0-9_]+))""")

        val result = regex.replace(template) { matchResult ->
            val originalKey = matchResult.groups[1]?.value
                    ?: matchResult.groups[2]?.value
                    ?: ""
            // Lowercasing only the first character lets "Output" and "output" select the same
            // value while the original key keeps its case for applyCase.
            val normalizedKey = originalKey.replaceFirstChar { it.lowercaseChar() }
            val rawValue = when (normalizedKey) {
                "output" -> output
                "packaging" -> packaging
                "moduleName" -> moduleName
                "extensionName" -> extensionName
                else -> throw IllegalArgumentException("Unknown parameter: \$${originalKey}")
            }
            applyCase(rawValue, originalKey)
        }

        try {
            // The substituted string is parsed only to check it; any InvalidPathException is
            // rethrown as IllegalArgumentException with the result string in the message.
            Paths.get(result)
        } catch (e: InvalidPathException) {
            throw IllegalArgumentException(
                    "The resulting path is not a valid file path: $result",
                    e
            )
        }

        return result
    }

    fun extractModuleReference(id: String): String? {
        val clean = unquote(id)
        // External ids return null, so callers can tell module dependencies apart without a
        // separate isModuleReference call.
        return if (isModuleReference(clean)) normalizeModuleName(clean) else null
    }

    /**
     * Преобразует ID зависимости в формат для сортировки.
     * Заменяет разделитель ':' на символ \u0000, который сортируется раньше
     * любых других символов.
     *
     * Например: "com.foo:bar" -> "com.foo\u0000bar"
     */
    fun toDependencySortKey(id: String): String {
        return id.replace(':', '\u0000')
    }
}
