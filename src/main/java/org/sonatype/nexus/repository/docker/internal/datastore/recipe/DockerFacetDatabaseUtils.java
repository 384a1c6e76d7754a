package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.google.common.hash.Funnels;
import com.google.common.hash.Hasher;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerFacetUtils;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet;
import org.sonatype.nexus.repository.group.GroupFacet;
import org.sonatype.nexus.repository.types.GroupType;
import org.sonatype.nexus.repository.view.Content;

/**
 * Utility class that deals with {@link Asset} and {@link Component} facet methods; this class is similar to {@link org.sonatype.nexus.repository.docker.internal.DockerFacetUtils} but deals with DB stored docker entities.
 *
 * @see org.sonatype.nexus.repository.docker.internal.DockerFacetUtils
 */
public final class DockerFacetDatabaseUtils
{
  private DockerFacetDatabaseUtils() {
  }

  /**
   * Returns an asset path, formatted with a leading '/'.
   */
  public static String assetPath(String assetName) {
    // For example, "v2/foo/blobs/x" becomes "/v2/foo/blobs/x".
    return "/" + assetName;
  }

  /**
   * Calculates the digest of the metadata asset contents, followed by a newline, followed by the layer asset
   * contents.
   */
  public static DockerDigest calculateChecksum(
    final Content metadataAsset,
    final Content layerAsset) throws IOException
  {
    // The hash covers the metadata bytes, then a single "\n", then the layer bytes, fed in that
    // order; changing the order or separator changes the digest.
    Hasher hasher = DockerFacetUtils.DOCKER_DIGEST_ALGORITHM.function().newHasher();
    OutputStream output = Funnels.asOutputStream(hasher);

    try (InputStream in = metadataAsset.openInputStream()) {
      ByteStreams.copy(in, output);
    }

    hasher.putString("\n", StandardCharsets.UTF_8);

    try (InputStream in = layerAsset.openInputStream()) {
      ByteStreams.copy(in, output);
    }

    return new DockerDigest(DockerFacetUtils.DOCKER_DIGEST_ALGORITHM.name(), hasher.hash().toString());
  }

  /**
   * Returns Asset with given <code>assetPath</code> from <code>repository</code>.
   * If the Repository is a Group Repository then search its leaf members and return the first Asset encountered.
   *
   * @param repository Can be Hosted, Proxy, or Group Repository
   * @param assetPath Asset Name to find.
   * @return the Asset requested, empty if it could not be found.
   */
  public static Optional<FluentAsset> findAsset(final Repository repository, final String assetPath) {
    // For a group, leaf members are searched in their listed order, and the first one that holds
    // the path wins, so member order decides which copy is returned.
    if (repository.getType() instanceof GroupType) {
      GroupFacet groupFacet = repository.facet(GroupFacet.class);

      for (Repository leafRepository : groupFacet.leafMembers()) {
        DockerContentFacet contentFacet = leafRepository.facet(DockerContentFacet.class);

        Optional<FluentAsset> asset = contentFacet.findAsset(assetPath);
        if (asset.isPresent()) {
          return asset;
        }
      }
      return Optional.empty();
    }
    else {
      DockerContentFacet contentFacet = repository.facet(DockerContentFacet.class);
      return contentFacet.findAsset(assetPath);
    }
  }


}
