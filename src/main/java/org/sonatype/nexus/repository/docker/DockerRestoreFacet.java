/*
 * Declares the docker repository facet that rebuilds repository records from blobs already in
 * storage. It finds an asset by filename and restores v2 blobs, manifests, tags, catalogs and tag
 * lists, as well as v1 images, layer parts and tags. Each restore takes an AssetBlob plus the
 * names, digests, tags or layer ids that place it. v2 manifests also carry a content type, and the
 * v1 layer and tag methods take the owning image's digest first.
 */
package org.sonatype.nexus.repository.docker;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AssetBlob;

@Facet.Exposed
public interface DockerRestoreFacet
    extends Facet
{
  Asset findAsset(final Repository repo, final String filename);

  void restoreV2Blob(final String name, final AssetBlob assetBlob);
  void restoreV2Manifest(final String path, final AssetBlob assetBlob, final String contentType);
  void restoreV2Tag(final AssetBlob assetBlob, final String path, final String tag);

  void restoreV2Catalog(final String digest, final AssetBlob assetBlob);
  void restoreV2TagsList(final String digest, final AssetBlob assetBlob);

  void restoreV1Image(final String digest, final AssetBlob assetBlob);
  void restoreV1LayerMetadata(final String imageDigest, final AssetBlob assetBlob, final String name, final String layerId);
  void restoreV1LayerContent(final String imageDigest, final AssetBlob assetBlob, final String name, final String layerId);
  void restoreV1LayerAncestry(final String imageDigest, final AssetBlob assetBlob, final String name, final String layerId);
  void restoreV1Tag(final String imageDigest, final AssetBlob assetBlob, final String name, final String tag);
  void restoreV1Tags(final String digest, final AssetBlob assetBlob);
}
