// Stand-in for the host's fluent components: the components of one repository.
package org.sonatype.nexus.repository.content.fluent;

import java.util.Map;

public interface FluentComponents
    extends FluentQuery<FluentComponent>
{
  FluentComponentBuilder name(String name);

  FluentQuery<FluentComponent> byFilter(String filter, Map<String, Object> filterParams);

  /**
   * The distinct component names; components have no namespace here.
   */
  Iterable<String> names(String namespace);
}
