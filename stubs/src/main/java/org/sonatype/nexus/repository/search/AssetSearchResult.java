// Stand-in for the host's asset search hit: the asset's path and attributes.
package org.sonatype.nexus.repository.search;

import java.util.Map;

import static com.google.common.base.Preconditions.checkNotNull;

public class AssetSearchResult
{
  private final String path;

  private final Map<String, Object> attributes;

  public AssetSearchResult(final String path, final Map<String, Object> attributes) {
    this.path = checkNotNull(path);
    this.attributes = checkNotNull(attributes);
  }

  public String getPath() {
    return path;
  }

  public Map<String, Object> getAttributes() {
    return attributes;
  }
}
