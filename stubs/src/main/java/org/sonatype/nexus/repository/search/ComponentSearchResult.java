// Stand-in for the host's component search hit: the component's coordinates and its assets.
package org.sonatype.nexus.repository.search;

import java.util.List;

import static com.google.common.base.Preconditions.checkNotNull;

public class ComponentSearchResult
{
  private final String repository;

  private final String name;

  private final String version;

  private final List<AssetSearchResult> assets;

  public ComponentSearchResult(
      final String repository,
      final String name,
      final String version,
      final List<AssetSearchResult> assets)
  {
    this.repository = checkNotNull(repository);
    this.name = checkNotNull(name);
    this.version = checkNotNull(version);
    this.assets = checkNotNull(assets);
  }

  public String getRepository() {
    return repository;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  public List<AssetSearchResult> getAssets() {
    return assets;
  }
}
