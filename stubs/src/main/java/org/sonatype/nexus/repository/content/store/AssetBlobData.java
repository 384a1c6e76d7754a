// Stand-in for the host's asset blob row: the blob reference (store name and blob id) with its details.
package org.sonatype.nexus.repository.content.store;

import java.time.OffsetDateTime;

import org.sonatype.nexus.repository.content.AssetBlob;

public class AssetBlobData
    implements AssetBlob
{
  public Long assetBlobId;

  public String blobStore;

  public String blobId;

  public long blobSize;

  public String contentType;

  /** JSON text: algorithm name to hex. */
  public String checksums;

  public OffsetDateTime blobCreated;

  @Override
  public OffsetDateTime blobCreated() {
    return blobCreated;
  }
}
