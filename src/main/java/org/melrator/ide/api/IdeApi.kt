package org.melrator.ide.api

import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.android.tools.lightbuild.internal.api.ProblemReporter
import java.nio.file.Path
import org.melrator.ide.impl.ProjectModelImpl

/**
 * The constructor is private, so instances come only from create().
 */
class IdeApi private constructor() {

    /**
     * Each call builds a new model; a fresh DefaultProblemReporter is used unless one is passed. A
     * relative path is taken against the working directory, so the model's paths are absolute.
     */
    fun openProject(
        projectPath: Path,
        reporter: ProblemReporter = DefaultProblemReporter(),
    ): ProjectModel {
        return ProjectModelImpl(
            location = projectPath.toAbsolutePath().normalize(),
            reporter = reporter,
        )
    }

    companion object {

        fun create(): IdeApi {
            return IdeApi()
        }
    }
}
