// Stand-in for the host's hosted repository type.
package org.sonatype.nexus.repository.types;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.Type;

@Named(HostedType.NAME)
@Singleton
public class HostedType
    extends Type
{
  public static final String NAME = "hosted";

  public HostedType() {
    super(NAME);
  }
}
