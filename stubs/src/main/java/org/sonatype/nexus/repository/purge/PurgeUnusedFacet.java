// Stand-in for the host's purge-unused facet: nothing is purged here.
package org.sonatype.nexus.repository.purge;

import javax.inject.Named;

import org.sonatype.nexus.repository.FacetSupport;

/**
 * This stub has no purge method, unlike the host's facet, which purges content left unused for
 * some days.
 */
@Named
public class PurgeUnusedFacet
    extends FacetSupport
{
}
