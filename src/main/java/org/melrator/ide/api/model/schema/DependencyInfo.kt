/*
 * Describes a serializable dependency edge from a named module to a target: a library, another
 * module or an Android library, each with a scope and an exported flag.
 */
package org.melrator.ide.api.model.schema

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * DTO: information about a module dependency.
 *
 * @property fromModuleName Module name of the dependency declarer.
 * @property toTarget Details of the dependency target.
 */
@Serializable
public data class DependencyInfo(
    public val fromModuleName: String,
    public val toTarget: DependencyTarget,
) {
    /**
     * Being a sealed serializable interface, targets are encoded polymorphically, and each
     * subclass's SerialName is the discriminator value that selects the subclass on decoding.
     */
    @Serializable
    public sealed interface DependencyTarget {
        public val name: String
        public val scope: Scope
        public val exported: Boolean

        /**
         * The exported value defaults to false, so input without that field still decodes.
         */
        @Serializable
        @SerialName("library")
        public data class Library(
            override val name: String,
            override val scope: Scope,
            override val exported: Boolean = false,
        ) : DependencyTarget

        @Serializable
        @SerialName("module")
        public data class Module(
            override val name: String,
            override val scope: Scope,
            override val exported: Boolean = false,
        ) : DependencyTarget

        @Serializable
        @SerialName("androidLibrary")
        public data class AndroidLibrary(
            override val name: String,
            override val scope: Scope,
            override val exported: Boolean = false,
        ) : DependencyTarget
    }

    /**
     * With no SerialName on the constants, each scope is encoded by its constant name, such as
     * "COMPILE".
     */
    public enum class Scope { COMPILE, RUNTIME }
}
