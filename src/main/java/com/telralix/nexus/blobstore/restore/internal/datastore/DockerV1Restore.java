/*
 * Handles Docker v1 restores under the name "v1". It hands the four v1 path templates to its
 * support parent and maps each recognised blob name to one DockerRestoreFacet call. doRestore
 * tries the checks in a fixed order, and the first match wins.
 */
package com.telralix.nexus.blobstore.restore.internal.datastore;

import com.telralix.nexus.blobstore.restore.internal.DockerV1RestoreSupport;

import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.repository.docker.datastore.restore.DockerRestoreFacet;
import org.sonatype.nexus.repository.view.matchers.token.TokenParser;

@Singleton
@Named(DockerV1Restore.NAME)
public class DockerV1Restore
    extends DockerV1RestoreSupport
    implements DockerRestore
{
  static final String NAME = "v1";

  /**
   * {id:.+} lets the id span slashes, so "/v1/repositories/library/app/images" gives id
   * "library/app".
   */
  private static final TokenParser imagesTokenParser =
      new TokenParser("/v1/repositories/{id:.+}/images");

  private static final TokenParser layerMetadataParser =
      new TokenParser("/v1/images/{id}/{extension}");

  private static final TokenParser tagParser =
      new TokenParser("/v1/repositories/{id:.+}/tags/{tag}");

  private static final TokenParser tagsParser =
      new TokenParser("/v1/repositories/{id:.+}/tags");

  public DockerV1Restore() {
    super(tagParser, tagsParser, layerMetadataParser, imagesTokenParser);
  }

  @Override
  public void doRestore(final Blob assetBlob, final DockerRestoreFacet facet, final String blobName) {
    // Images are tested before every other shape, so a name that matches both the images template
    // and another template is restored as an image.
    if (isImages(blobName)) {
      facet.restoreV1Image(blobName, assetBlob);
    }
    else {
      Map<String, String> token;
      // The three layer checks never overlap, because each accepts different extension values.
      if ((token = parseLayerMetadata(blobName)) != null) {
        facet.restoreV1LayerMetadata(blobName, assetBlob, token.get("id"), token.get("extension"));
      }
      else if ((token = parseLayerContent(blobName)) != null) {
        facet.restoreV1LayerContent(blobName, assetBlob, token.get("id"), token.get("extension"));
      }
      else if ((token = parseLayerAncestry(blobName)) != null) {
        facet.restoreV1LayerAncestry(blobName, assetBlob, token.get("id"), token.get("extension"));
      }
      else if ((token = parseTag(blobName)) != null) {
        facet.restoreV1Tag(blobName, assetBlob, token.get("id"), token.get("tag"));
      }
      else if (isTags(blobName)) {
        facet.restoreV1Tags(blobName, assetBlob);
      }
      else {
        // A name that matches no template is logged and left unrestored.
        log.warn("Unable to determine the asset type for restore {}", blobName);
      }
    }
  }

  @Override
  public boolean requiresComponent(String blobName) {
    // Only the tag and tags-list templates need a component; images and layer blobs return false.
    return (parseTag(blobName) != null || isTags(blobName));
  }
}
