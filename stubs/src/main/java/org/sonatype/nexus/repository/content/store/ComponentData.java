// Stand-in for the host's component row.
package org.sonatype.nexus.repository.content.store;

public class ComponentData
    extends ContentData
{
  public String name;

  public String version;

  public String normalizedVersion;
}
