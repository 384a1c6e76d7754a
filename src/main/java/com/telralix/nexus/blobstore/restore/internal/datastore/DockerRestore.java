package com.telralix.nexus.blobstore.restore.internal.datastore;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.repository.docker.datastore.restore.DockerRestoreFacet;

/**
 * Restores the assets of one Docker API version from their blobs; bound by version name ("v1", "v2").
 */
public interface DockerRestore
{
  /**
   * Hands the blob, with its asset path rooted at '/', to the restore facet of the data's repository.
   */
  default void restore(final Blob blob, final DockerRestoreBlobData data) {
    // Asset paths are rooted at '/': "v2/-/blobs/sha256:ab" becomes "/v2/-/blobs/sha256:ab", and a
    // path already starting with '/' is passed unchanged.
    String blobName = data.getBlobName();
    doRestore(blob, data.getRepository().facet(DockerRestoreFacet.class),
        blobName.startsWith("/") ? blobName : "/" + blobName);
  }

  /**
   * When reached through restore, the path always starts with '/'.
   */
  void doRestore(Blob blob, DockerRestoreFacet facet, String blobName);

  /**
   * Whether the asset at the path belongs to a component (a tag).
   */
  boolean requiresComponent(String blobName);
}
