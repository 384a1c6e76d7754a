// Stand-in for the host's asset row, read together with its asset blob.
package org.sonatype.nexus.repository.content.store;

import java.time.OffsetDateTime;

public class AssetData
{
  public Long id;

  public String repository;

  public String path;

  public String kind;

  public Long componentId;

  public Long assetBlobId;

  /** JSON text. */
  public String attributes;

  public OffsetDateTime lastDownloaded;

  /** When cached content was last checked with its remote. */
  public OffsetDateTime lastVerified;

  public String cacheToken;

  public OffsetDateTime created;

  public OffsetDateTime lastUpdated;

  public AssetBlobData blob;
}
