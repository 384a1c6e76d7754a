// Stand-in for the host's group repository type.
package org.sonatype.nexus.repository.types;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.Type;

@Named(GroupType.NAME)
@Singleton
public class GroupType
    extends Type
{
  public static final String NAME = "group";

  public GroupType() {
    super(NAME);
  }
}
