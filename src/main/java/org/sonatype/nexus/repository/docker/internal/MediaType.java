package org.sonatype.nexus.repository.docker.internal;

import java.util.Arrays;
import java.util.Collection;

public enum MediaType {
    /**
     * Each constant accepts both its OCI and its Docker media type.
     */
    IMAGE_INDEX(
        "application/vnd.oci.image.index.v1+json",
        "application/vnd.docker.distribution.manifest.list.v2+json"),
    IMAGE_MANIFEST(
        "application/vnd.oci.image.manifest.v1+json",
        "application/vnd.docker.distribution.manifest.v2+json");

    public final String ociMediaType;
    public final String dockerMediaType;

    MediaType(String ociMediaType, String dockerMediaType) {
        this.ociMediaType = ociMediaType;
        this.dockerMediaType = dockerMediaType;
    }

    public boolean matches(String mediaType) {
        // Exact, case-sensitive comparison; parameters must already be stripped.
        return ociMediaType.equals(mediaType) || dockerMediaType.equals(mediaType);
    }

    /**
     * Checks if any of the provided media types match this MediaType.
     * Handles comma-separated lists of media types, splitting and trimming them before comparison.
     *
     * @param mediaTypes Collection of media type strings to check against
     * @return true if any of the provided media types match this MediaType, false otherwise
     */
    public boolean matchesAny(Collection<String> mediaTypes) {
        if (mediaTypes == null) {
            return false;
        }

        // Example: "application/vnd.oci.image.index.v1+json;q=0.8, application/json" yields two
        // candidates, and the first matches IMAGE_INDEX.
        return mediaTypes.stream()
            .flatMap(it -> Arrays.stream(it.split(",")))
            .map(s -> s.split(";", 2)[0]) // Remove media type parameters ( e.g., q=0.8).
            .map(String::trim)
            .anyMatch(this::matches);
    }
}
