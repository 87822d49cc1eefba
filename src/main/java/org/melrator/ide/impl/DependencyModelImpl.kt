/*
 * Holds one resolved dependency as plain data and turns its cache-relative paths into absolute
 * ones against a shared, mutable cache directory. Both absolute-path properties and
 * getCachedLocation read cacheDir on every call, so reassigning it redirects every instance at
 * once.
 */
package org.melrator.ide.impl

import java.io.File

import org.melrator.cli.api.LumeCache
import org.melrator.ide.api.DependencyModel
import org.melrator.ide.api.model.schema.DependencyInfo

data class DependencyModelImpl(
    override val id: String,
    override val requestedVersion: String?,
    override val resolvedVersion: String?,
    override val url: String?,
    override val sha256: String?,
    override val cachePath: String?, // relative to cacheDir
    override val extracted: String? = null, // Extracted directory path relative to cache
    override val scope: DependencyInfo.Scope = DependencyInfo.Scope.COMPILE,
    override val exported: Boolean = false
) : DependencyModel {
    companion object {
        // Default cache directory - can be overridden
        var cacheDir: File = LumeCache.getCacheDir()
    }
    
    /**
     * Null when cachePath is null; otherwise, for example, cacheDir /c and cachePath a/b.jar give
     * /c/a/b.jar.
     */
    override val absoluteCachePath: String? get() = cachePath?.let { 
        cacheDir.resolve(it).absolutePath 
    }
    
    override val extractedAbsolutePath: String? get() = extracted?.let { 
        cacheDir.resolve(it).absolutePath 
    }
    
    fun getCachedLocation(): File? = cachePath?.let { cacheDir.resolve(it) }
}
