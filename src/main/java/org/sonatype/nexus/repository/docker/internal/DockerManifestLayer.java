package org.sonatype.nexus.repository.docker.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.annotation.Nullable;

/**
 * One layer of a manifest: a schema 1 {@code fsLayers} entry ({@code blobSum}) or a schema 2
 * {@code layers} entry ({@code mediaType}, {@code size}, {@code digest}, {@code urls} of a foreign layer).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record DockerManifestLayer(
    @Nullable String blobSum,
    @Nullable String mediaType,
    @Nullable Long size,
    @Nullable String digest,
    @Nullable List<String> urls)
{
}
