// Stand-in for the host's negative cache facet: remembers nothing here.
package org.sonatype.nexus.repository.cache;

import javax.inject.Named;

import org.sonatype.nexus.repository.FacetSupport;

@Named
public class NegativeCacheFacet
    extends FacetSupport
{
}
