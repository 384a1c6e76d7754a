// Stand-in for the host's fluent component: a component with the operations that change it.
package org.sonatype.nexus.repository.content.fluent;

import java.util.List;

import org.sonatype.nexus.repository.content.Component;

public interface FluentComponent
    extends Component
{
  List<FluentAsset> assets();

  /**
   * Replaces the attribute section and stores the attributes.
   */
  FluentComponent withAttribute(String key, Object value);

  /**
   * Deletes the component with its assets.
   */
  boolean delete();
}
