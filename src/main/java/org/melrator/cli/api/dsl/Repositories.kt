/*
 * Treats repositories as a plain list of strings and adds no members of its own.
 */
package org.melrator.cli.api.dsl

interface Repositories : List<String>
