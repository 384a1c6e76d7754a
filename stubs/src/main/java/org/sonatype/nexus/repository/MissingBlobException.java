// Stand-in for the host's missing blob error: an asset's blob is gone from its blob store.
package org.sonatype.nexus.repository;

import org.sonatype.nexus.blobstore.api.BlobId;

public class MissingBlobException
    extends RuntimeException
{
  public MissingBlobException(final BlobId blobId) {
    super("Blob " + blobId + " is missing");
  }
}
