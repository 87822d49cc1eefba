package org.melrator.cli.api

import com.github.ajalt.mordant.terminal.Terminal

fun Terminal.addCursorResetShutdownHook(plain: Boolean = false) {
    // Skipped for plain or non-interactive output, so no escape codes reach pipes or files.
    if (!plain && info.outputInteractive) {
        Runtime.getRuntime().addShutdownHook(Thread {
            // Make the cursor visible again on exit
            print("\u001B[?25h")
            System.out.flush()
        })
    }
}
