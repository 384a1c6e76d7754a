// Stand-in for the host's per-format move rules: asked before and during a component move.
package org.sonatype.nexus.repository.content.director;

import java.util.List;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;

public interface ContentDirector
{
  boolean allowMoveTo(Repository destination);

  boolean allowMoveTo(FluentComponent component, Repository destination);

  boolean allowMoveFrom(Repository source);

  Component beforeMove(Component component, List<? extends Asset> assets, Repository source, Repository destination);

  /**
   * A component may replace one already in the repository only when the write policy allows redeploy.
   */
  default boolean redeployAllowed(final Repository repository, final Component component) {
    Object writePolicy = repository.getConfiguration().attributes("storage").get("writePolicy");
    return writePolicy == null || "ALLOW".equalsIgnoreCase(writePolicy.toString());
  }
}
