// Stand-in for the host's group deploy facet: names the member a group writes to.
package com.telralix.nexus.repository.group.deploy;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.Repository;

public interface GroupWriteFacet
    extends Facet
{
  @Nullable
  Repository getWritableMember();
}
