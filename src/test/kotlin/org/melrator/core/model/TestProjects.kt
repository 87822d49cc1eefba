/*
 * Builds a one-module project on disk and runs the host steps a test needs to inspect what
 * platform plugins register. The steps run in a fixed order: write both files, parse the module,
 * resolve its plugins, build the module project under a root project, then apply.
 */
package org.melrator.core.model

import com.android.tools.lightbuild.internal.api.AppliedPlatformPlugin
import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import java.io.File
import org.melrator.cli.api.YamlParser
import org.melrator.core.plugin.PluginManager

/**
 * Does the host's part for one module written under [root]: parses its file, resolves it to the
 * platform plugins of the manifests on the test classpath and under [pluginDirs], applies them
 * (initialize, then apply) to a [DefaultProject] and returns it.
 */
fun applyModule(root: File, name: String, moduleYaml: String, projectYaml: String = "project:\n  name: t\nmodules:\n  - $name\n", pluginDirs: List<File> = emptyList()): DefaultProject {
    // By default the root file lists only this module; a custom projectYaml may list others, but
    // only the module named here is written and parsed.
    File(root, "project.lightbuild.yaml").writeText(projectYaml)
    // trimIndent lets callers pass indented raw strings; parent folders are created so the module
    // folder need not exist.
    val file = File(root, "$name/lightbuild.yaml").apply { parentFile.mkdirs(); writeText(moduleYaml.trimIndent()) }
    val reporter = DefaultProblemReporter()
    // Schema validation is skipped, so test YAML is checked only by the parser and the plugins
    // themselves.
    val (config, raw) = YamlParser.parseModule(file, reporter, validateSchema = false)
    val manager = PluginManager(PluginManager::class.java.classLoader, pluginDirs, reporter)
    @Suppress("UNCHECKED_CAST")
    val resolved = manager.resolveModule(name, file.parentFile.toPath(), config, raw as Map<String, Any>)
    // The root and module projects share one reporter, so problems from any step land where the
    // final check sees them.
    val project = DefaultProject.module(DefaultProject.root(root, reporter), resolved)
    manager.applyResolvedPlugins(resolved, project)
    // Only platform plugins are driven here, and each one is initialized with the module's raw
    // config before apply is called.
    project.appliedPlugins.filterIsInstance<AppliedPlatformPlugin>().forEach {
        it.plugin.initialize(project, it.capability, resolved.rawConfig)
        it.plugin.apply(project, it.capability)
    }
    // Any error reported while parsing, resolving or applying fails the helper instead of
    // returning a half-built project.
    check(!reporter.hasErrors) { "problems while applying $name" }
    return project
}
