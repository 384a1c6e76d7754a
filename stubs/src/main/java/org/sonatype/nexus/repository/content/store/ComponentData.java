// Stand-in for the host's component row.
package org.sonatype.nexus.repository.content.store;

import java.time.OffsetDateTime;

public class ComponentData
{
  public Long id;

  public String repository;

  public String name;

  public String version;

  public String normalizedVersion;

  /** JSON text. */
  public String attributes;

  public OffsetDateTime created;

  public OffsetDateTime lastUpdated;
}
