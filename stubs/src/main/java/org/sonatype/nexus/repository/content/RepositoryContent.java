// Stand-in for the host's stored content: attributes and timestamps shared by components and assets.
package org.sonatype.nexus.repository.content;

import java.time.OffsetDateTime;

import org.sonatype.nexus.common.collect.NestedAttributesMap;

public interface RepositoryContent
{
  NestedAttributesMap attributes();

  default NestedAttributesMap attributes(final String key) {
    return attributes().child(key);
  }

  OffsetDateTime lastUpdated();
}
