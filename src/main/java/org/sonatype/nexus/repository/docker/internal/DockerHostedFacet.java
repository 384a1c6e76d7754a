package org.sonatype.nexus.repository.docker.internal;

import com.google.common.collect.Range;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;

/**
 * The hosted Docker registry: v1 images, layers and tags, v2 blobs, uploads, manifests, tag lists and
 * the catalog, and the import of files.
 */
@Facet.Exposed
public interface DockerHostedFacet
    extends Facet
{
  // == V1 ==

  Content getImagesIndex(String name);

  void putImagesIndex(String name, Payload payload) throws IOException;

  Content getLayerMetadata(String layerId) throws IOException;

  void putLayerMetadata(String layerId, Payload payload) throws IOException;

  Content getLayerContent(String layerId);

  /**
   * Two overloads: this one reads the payload, and the next stores the layer by hard-linking a
   * file.
   */
  void putLayerContent(String layerId, Payload payload) throws IOException;

  /**
   * Stores the layer content by hard-linking the given file.
   */
  void putLayerContent(String layerId, Payload payload, File content) throws IOException;

  /**
   * Confirms the layer's checksum; the layer is published once it matches.
   */
  void doPutLayerChecksum(String layerId, String checksum);

  /**
   * The layer ancestry as a JSON list of layer ids, the layer itself first.
   */
  Content getLayerAncestry(String layerId) throws IOException;

  Content getTags(String name) throws IOException;

  Content getTag(String name, String tag) throws IOException;

  /**
   * daemonMetadata is optional and may be null.
   */
  void putTag(String name, String tag, @Nullable Map<String, String> daemonMetadata, Payload payload)
      throws IOException;

  // == V2 blobs and uploads ==

  Content getBlob(DockerDigest digest);

  void deleteBlob(DockerDigest digest);

  /**
   * Starts a chunked blob upload and returns its uuid.
   */
  String beginBlobUpload(String name) throws IOException;

  /**
   * Appends a chunk to the upload. The range, when given (from {@code Content-Range}), must start where
   * the upload ends ({@code V2Exception.RangeInvalid} otherwise); an unknown uuid gives
   * {@code V2Exception.BlobUploadUnknown}.
   *
   * @return the bytes received so far as {@code [0, length)}: the {@code Range} header is
   *         {@code 0-<upperEndpoint - 1>}
   */
  Range<Long> uploadBlobChunk(String name, String uuid, Optional<Range<Long>> range, @Nullable Payload payload)
      throws IOException;

  /**
   * The number of bytes the upload has received.
   */
  long getUploadOffset(String name, String uuid) throws IOException;

  /**
   * Appends the last chunk, checks the whole upload against the digest ({@code V2Exception.DigestInvalid}
   * on a mismatch), stores it as the blob and discards the upload.
   */
  UploadCompletion completeBlobUpload(
      String name,
      String uuid,
      DockerDigest digest,
      Optional<Range<Long>> range,
      @Nullable Payload payload) throws IOException;

  /**
   * As {@link #completeBlobUpload(String, String, DockerDigest, Optional, Payload)}, storing the blob by
   * hard-linking the given file.
   */
  UploadCompletion completeBlobUpload(File content, String name, String uuid, DockerDigest digest, Payload payload)
      throws IOException;

  /**
   * A monolithic upload: the whole blob in one request.
   */
  UploadCompletion uploadBlob(String name, DockerDigest digest, Payload payload) throws IOException;

  /**
   * Example for the chunk methods above: after chunks of 5 and 7 bytes the upload range is [0,
   * 12), sent as Range 0-11, and getUploadOffset is 12.
   */
  void cancelBlobUpload(String name, String uuid) throws IOException;

  /**
   * Cancels the uploads whose last change is older than the given age.
   */
  void purgeUploads(Duration age);

  // == V2 manifests, tags and catalog ==

  Content getTagList(String name) throws IOException;

  /**
   * The catalog, {@code {"repositories": [...]}} with the image names sorted.
   */
  Content getCatalog() throws IOException;

  Content putManifestByTag(String name, String tag, Payload payload, boolean verifyManifest) throws IOException;

  Content putManifestByDigest(String name, DockerDigest digest, Payload payload, boolean verifyManifest)
      throws IOException;

  /**
   * The caller chooses which manifest schema version is returned for the tag.
   */
  Content getManifestByTag(String name, String tag, V2Manifest.SchemaVersion schemaVersion) throws IOException;

  Content getManifestByDigest(String name, DockerDigest digest);

  void deleteTag(String name, String tag);

  void deleteManifestByDigest(String name, DockerDigest digest);

  // == Import ==

  Content importManifestByDigest(String name, DockerDigest digest, Payload payload) throws IOException;

  /**
   * The import methods take the same arguments as the corresponding puts, and each returns
   * content.
   */
  Content importManifestByTag(String name, String tag, Payload payload) throws IOException;

  Content importV1LayerMetadata(String id, Payload payload) throws IOException;

  Content importV1LayerContent(String id, Payload payload) throws IOException;

  Content importV1LayerContent(String id, Payload payload, File content) throws IOException;

  Content importV1ImagesIndex(String name, Payload payload) throws IOException;

  Content importV1Tag(String name, String tag, Payload payload) throws IOException;
}
