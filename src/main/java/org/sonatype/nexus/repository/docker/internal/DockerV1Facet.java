package org.sonatype.nexus.repository.docker.internal;

import org.sonatype.nexus.repository.Facet;

/**
 * Tells whether the repository serves the Docker Registry API v1.
 */
@Facet.Exposed
public interface DockerV1Facet
    extends Facet
{
  /**
   * Reports on v1 only; says nothing about v2.
   */
  boolean isV1Enabled();
}
