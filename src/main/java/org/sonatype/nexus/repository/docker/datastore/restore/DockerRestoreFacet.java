package org.sonatype.nexus.repository.docker.datastore.restore;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.repository.Facet;

/**
 * Rebuilds Docker assets from the blobs a restore finds, one method per v1 or v2 asset kind;
 * {@code blobName} is the asset path the blob was stored for.
 */
@Facet.Exposed
public interface DockerRestoreFacet
    extends Facet
{
  void restoreV2Blob(String blobName, Blob blob);

  void restoreV2Manifest(String blobName, Blob blob, String name);

  /**
   * Unlike the others, a v2 tag is addressed by image name and tag, with no asset path.
   */
  void restoreV2Tag(Blob blob, String name, String tag);

  void restoreV2Catalog(String blobName, Blob blob);

  void restoreV2TagsList(String blobName, Blob blob);

  void restoreV1Image(String blobName, Blob blob);

  /**
   * The three v1 layer kinds share the layer id and type arguments.
   */
  void restoreV1LayerMetadata(String blobName, Blob blob, String layerId, String type);

  void restoreV1LayerContent(String blobName, Blob blob, String layerId, String type);

  void restoreV1LayerAncestry(String blobName, Blob blob, String layerId, String type);

  void restoreV1Tag(String blobName, Blob blob, String name, String tag);

  void restoreV1Tags(String blobName, Blob blob);
}
