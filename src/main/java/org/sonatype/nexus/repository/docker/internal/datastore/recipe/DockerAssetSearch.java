/*
 * Finds the manifest paths in one repository whose stored Docker content digest equals a given
 * digest, limited to one namespace. It runs a browse search filtered on the digest attribute and
 * uses the inherited helper to pick, from each component hit, the asset whose digest matches. It
 * collects the paths of those assets and keeps only the ones under the namespace's manifests
 * prefix.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerAssetSearchSupport;
import org.sonatype.nexus.repository.search.AssetSearchResult;
import org.sonatype.nexus.repository.search.ComponentSearchResult;
import org.sonatype.nexus.repository.search.SearchRequest;
import org.sonatype.nexus.repository.search.SearchService;

@Named
public class DockerAssetSearch
    extends DockerAssetSearchSupport
{
  private final SearchService searchService;

  @Inject
  public DockerAssetSearch(final SearchService searchService) {
    this.searchService = Preconditions.checkNotNull(searchService);
  }

  @Nullable
  @Override
  public Set<String> findByContentDigest(final DockerDigest digest, final String namespace, final String repositoryName) {
    // Only one path is kept when several hits share the same asset path.
    Set<String> manifests = new TreeSet<>();

    // Authorization is disabled, so hits are not narrowed by the caller's permissions. Assets are
    // included because the digest lives on assets, and the asset path is what gets returned.
    SearchRequest request = SearchRequest.builder()
        .searchFilter("assets.attributes.docker.content_digest", digest.toString())
        .repository(repositoryName)
        .disableAuthorization()
        .includeAssets()
        .build();

    for (ComponentSearchResult hit : searchService.browse(request)) {
      // A hit can match the filter without any of its assets yielding a match; the helper then
      // returns null and the hit is skipped.
      AssetSearchResult matchingAsset = getSearchAssetMatchingContentDigest(hit, digest);
      if (matchingAsset != null) {
        manifests.add(matchingAsset.getPath());
      }
    }
    // For example, with namespace "library/alpine" a path
    // "/v2/library/alpine/manifests/sha256:..." is kept, while a blob path or a manifest of
    // another namespace is dropped.
    return manifests.stream()
        .filter(path -> path.startsWith("/v2/" + namespace + "/manifests/"))
        .collect(Collectors.toSet());
  }
}
