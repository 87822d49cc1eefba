/*
 * Registers SnakeYAML's implicit tags only for booleans, integers, merge keys and nulls, so any
 * plain scalar matching none of them is read as a string.
 */
package org.melrator.cli.api

import org.yaml.snakeyaml.nodes.Tag
import org.yaml.snakeyaml.resolver.Resolver

/**
 * Resolves plain scalars of lightbuild files without floats, so versions such as `1.10` stay text.
 */
class LumeYamlResolver : Resolver() {
    override fun addImplicitResolvers() {
        addImplicitResolver(Tag.BOOL, BOOL, "yYnNtTfFoO")
        // A bare `2` still resolves to an integer; only dotted numbers stay text.
        addImplicitResolver(Tag.INT, INT, "-+0123456789")
        addImplicitResolver(Tag.MERGE, MERGE, "<")
        addImplicitResolver(Tag.NULL, NULL, "~nN\u0000")
        addImplicitResolver(Tag.NULL, EMPTY, null)
    }
}
