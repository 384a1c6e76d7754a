// Stand-in for the host's fluent component builder: finds or creates the component of a name and version.
package org.sonatype.nexus.repository.content.fluent;

import java.util.Optional;

public interface FluentComponentBuilder
{
  FluentComponentBuilder version(String version);

  FluentComponentBuilder normalizedVersion(String normalizedVersion);

  Optional<FluentComponent> find();

  FluentComponent getOrCreate();
}
