// Stand-in for the host's group repository type.
package org.sonatype.nexus.repository.types;

import org.sonatype.nexus.repository.Type;

/**
 * Not named for injection here, unlike Nexus, where the group type is a named singleton like
 * hosted and proxy.
 */
public class GroupType
    extends Type
{
  public GroupType() {
    super("group");
  }
}
