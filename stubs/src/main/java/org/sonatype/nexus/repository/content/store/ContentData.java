// Stand-in for the host's stored content row: the columns components and assets share.
package org.sonatype.nexus.repository.content.store;

import java.time.OffsetDateTime;

public abstract class ContentData
{
  public Long id;

  public String repository;

  /** JSON text. */
  public String attributes;

  public OffsetDateTime created;

  public OffsetDateTime lastUpdated;
}
