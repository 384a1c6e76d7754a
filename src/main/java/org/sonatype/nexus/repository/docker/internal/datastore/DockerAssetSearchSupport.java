package org.sonatype.nexus.repository.docker.internal.datastore;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.search.AssetSearchResult;
import org.sonatype.nexus.repository.search.ComponentSearchResult;

/**
 * Looks Docker assets up by their content digest through the search service.
 */
public abstract class DockerAssetSearchSupport
{
  /**
   * The paths of the manifests under {@code namespace} in the repository whose content has the digest.
   */
  @Nullable
  public abstract Set<String> findByContentDigest(DockerDigest digest, String namespace, String repositoryName);

  /**
   * The asset of the hit whose own {@code docker.content_digest} is the digest, or null.
   */
  @Nullable
  protected AssetSearchResult getSearchAssetMatchingContentDigest(
      final ComponentSearchResult hit,
      final DockerDigest digest)
  {
    // The first asset whose "docker" attribute is a map holding the digest's string form under
    // "content_digest" wins. Assets without such a map are skipped, and a hit with no match gives
    // null.
    for (AssetSearchResult asset : hit.getAssets()) {
      Object docker = asset.getAttributes().get("docker");
      if (docker instanceof Map && digest.toString().equals(((Map<?, ?>) docker).get("content_digest"))) {
        return asset;
      }
    }
    return null;
  }
}
