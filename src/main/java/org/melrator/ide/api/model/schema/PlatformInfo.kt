package org.melrator.ide.api.model.schema

/**
 * What a source-set module builds for its platform. Open polymorphism: every concrete subtype is
 * registered in the serializers module of [SyncInfoParser] and of the exporter.
 */
interface PlatformInfo {
    /** Simple name of the target that builds this source set. */
    val targetName: String
}
