// Stand-in for the host's search facet: searches read the content store directly.
package org.sonatype.nexus.repository.content.search;

import javax.inject.Named;

import org.sonatype.nexus.repository.FacetSupport;

@Named
public class SearchFacet
    extends FacetSupport
{
}
