/*
 * Build target naming the source sets it uses; its output file may be null.
 */
package org.melrator.ide.api

import java.nio.file.Path

interface TargetModel {
        val applicableSourceSets: List<String>
        val targetName: String
        val simpleTargetName: String
        val relativeOutputFile: Path?
        val intermediates: List<IntermediateModel>
    }
