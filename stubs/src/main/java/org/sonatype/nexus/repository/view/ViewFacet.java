// Stand-in for the host's view facet: the repository's HTTP entry point.
package org.sonatype.nexus.repository.view;

import org.sonatype.nexus.repository.Facet;

@Facet.Exposed
public interface ViewFacet
    extends Facet
{
  Response dispatch(Request request) throws Exception;
}
