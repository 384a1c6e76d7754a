// Stand-in for the host's asset maintenance facet: nothing to do here.
package org.sonatype.nexus.repository.content.maintenance;

import javax.inject.Named;

import org.sonatype.nexus.repository.FacetSupport;

@Named
public class SingleAssetMaintenanceFacet
    extends FacetSupport
{
}
