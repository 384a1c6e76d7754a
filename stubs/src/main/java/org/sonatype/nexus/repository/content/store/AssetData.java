// Stand-in for the host's asset row, read together with its asset blob.
package org.sonatype.nexus.repository.content.store;

import java.time.OffsetDateTime;

public class AssetData
    extends ContentData
{
  public String path;

  public String kind;

  public Long componentId;

  public Long assetBlobId;

  public OffsetDateTime lastDownloaded;

  /** When cached content was last checked with its remote. */
  public OffsetDateTime lastVerified;

  public String cacheToken;

  public AssetBlobData blob;
}
