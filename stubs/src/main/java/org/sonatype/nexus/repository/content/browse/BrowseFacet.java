// Stand-in for the host's browse facet: nothing to do here.
package org.sonatype.nexus.repository.content.browse;

import javax.inject.Named;

import org.sonatype.nexus.repository.FacetSupport;

@Named
public class BrowseFacet
    extends FacetSupport
{
}
