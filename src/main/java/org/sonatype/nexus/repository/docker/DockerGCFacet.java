package org.sonatype.nexus.repository.docker;

import org.sonatype.nexus.repository.Facet;

@Facet.Exposed
public interface DockerGCFacet
    extends Facet
{
  /**
   * Removes unused manifests and images older than the given number of days; the flag decides
   * whether unknown ones go too.
   */
  void deleteUnusedManifestsAndImages(final int deleteThreshholdDays, final boolean deleteUnknown);
}
