package org.sonatype.nexus.repository.docker;

import org.sonatype.nexus.repository.Facet;

@Facet.Exposed
public interface DockerGCFacet
    extends Facet
{
  /**
   * Removes unused manifests and images deployed more than the given number of hours ago; the flag
   * skips the check for use by other repositories.
   */
  void deleteUnusedManifestsAndImages(final int deployOffsetHours, final boolean onlyUnusedBySameRepo);
}
