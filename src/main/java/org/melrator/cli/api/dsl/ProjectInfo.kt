/*
 * Carries the project name, which is the required, non-null entry behind ProjectConfig.project.
 */
package org.melrator.cli.api.dsl

interface ProjectInfo {
    val name: String
}
