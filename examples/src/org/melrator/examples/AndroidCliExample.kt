package org.melrator.examples

import java.io.File
import java.nio.file.Files
import org.melrator.android.cli.LumeAndroidCli
import org.melrator.android.cli.distribution.LumeDistributionDownloader

/**
 * Drives the sample project through [LumeAndroidCli] with the daemon stand-in `stubs/lightbuild-daemon`.
 * Args: `[project-dir] [work-dir]`; the distribution is installed under work-dir (a temp dir when
 * not given) by a downloader that copies the stand-in there.
 */
fun main(args: Array<String>) {
    val projectDir = File(args.getOrElse(0) { "examples/sample" })
    // Without a second argument a new temp folder is made, so such a run starts with no
    // distribution installed.
    val workDir = args.getOrNull(1)?.let(::File) ?: Files.createTempDirectory("lightbuild-cli").toFile()
    val distribution = File(workDir, "distribution")
    val downloader = LumeDistributionDownloader { version ->
        println("download of Lightbuild $version into $distribution")
        val daemon = File(distribution, "lightbuild-daemon")
        File("stubs/lightbuild-daemon").copyTo(daemon, overwrite = true).setExecutable(true)
    }
    val executor = LumeAndroidCli(projectDir, distribution, downloader).executor
    val print: (String) -> Unit = { println("  | $it") }

    println("build //app:")
    executor.build(listOf("//app"), print)
    println("query //app --output=json:")
    executor.query(listOf("//app"), output = "json", executionOutputListener = print)
    println("getVersion: ${executor.getVersion()}")
    println("generateLockFiles:")
    executor.generateLockFiles(print)
}
