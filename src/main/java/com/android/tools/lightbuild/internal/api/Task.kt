package com.android.tools.lightbuild.internal.api

/** A unit of work registered on a project. */
interface Task {
    /** Qualified names of the tasks that must run before this one. */
    val dependsOn: MutableSet<String>
}
