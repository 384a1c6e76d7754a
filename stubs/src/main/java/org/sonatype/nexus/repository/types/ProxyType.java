// Stand-in for the host's proxy repository type.
package org.sonatype.nexus.repository.types;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.Type;

@Named(ProxyType.NAME)
@Singleton
public class ProxyType
    extends Type
{
  public static final String NAME = "proxy";

  public ProxyType() {
    super(NAME);
  }
}
