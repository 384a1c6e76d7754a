// Stand-in for the host's blob identifier.
package org.sonatype.nexus.blobstore.api;

import static com.google.common.base.Preconditions.checkNotNull;

public record BlobId(String id)
{
  public BlobId {
    checkNotNull(id);
  }

  public String asUniqueString() {
    return id;
  }

  @Override
  public String toString() {
    return id;
  }
}
