// Stand-in for the host's repository configuration: name, recipe and attribute sections.
package org.sonatype.nexus.repository.config;

import java.util.LinkedHashMap;
import java.util.Map;

import org.sonatype.nexus.common.collect.NestedAttributesMap;

public class Configuration
{
  private String repositoryName;

  private Map<String, Map<String, Object>> attributes = new LinkedHashMap<>();

  public String getRepositoryName() {
    return repositoryName;
  }

  public void setRepositoryName(final String repositoryName) {
    this.repositoryName = repositoryName;
  }

  public Map<String, Map<String, Object>> getAttributes() {
    return attributes;
  }

  /**
   * The named attribute section, created empty when missing.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public NestedAttributesMap attributes(final String key) {
    return new NestedAttributesMap(key, (Map) attributes.computeIfAbsent(key, k -> new LinkedHashMap<>()));
  }
}
