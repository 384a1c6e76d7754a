// Stand-in for the host's group facet: the members of a group repository.
package org.sonatype.nexus.repository.group;

import java.util.List;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.Repository;

@Facet.Exposed
public interface GroupFacet
    extends Facet
{
  /**
   * The direct members, in order.
   */
  List<Repository> members();

  /**
   * The members with nested groups replaced by their own leaf members, in order.
   */
  List<Repository> leafMembers();
}
