/*
 * Rebuilds Docker repository content from stored blobs during a restore, with one method for each
 * kind of stored item. Each restore method wraps the blob in a detached payload and passes it to
 * the content facet that doInit looks up, choosing the asset kind and any attributes to attach.
 * Digests come from the last segment of the blob name when it parses as a digest, and from hashing
 * the blob otherwise. Tag manifests instead use the manifest digest from the injected manifest
 * utility. V1 layer metadata and V1 tags read JSON from the blob to fill in extra attributes.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.hash.Hashes;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.docker.datastore.restore.DockerRestoreFacet;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerFacetUtils;
import org.sonatype.nexus.repository.docker.internal.V2Exception;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.DetachedBlobPayload;

/**
 * Docker implementation of {@link DockerRestoreFacet}
 */
@Named
public class DockerRestoreFacetImpl
    extends FacetSupport
    implements DockerRestoreFacet {

  /**
   * Computes manifest digests for tag restores; the constructor rejects null.
   */
  private final V2ManifestUtil v2ManifestUtil;

  /**
   * Set in doInit, so init must run before any restore method, because every one of them uses this
   * field.
   */
  private DockerContentFacet dockerContentFacet;

  @Inject
  public DockerRestoreFacetImpl(final V2ManifestUtil v2ManifestUtil) {
    this.v2ManifestUtil = Preconditions.checkNotNull(v2ManifestUtil);
  }

  @Override
  protected void doInit(final Configuration configuration) throws Exception {
    super.doInit(configuration);
    dockerContentFacet = facet(DockerContentFacet.class);
  }

  @Override
  public void restoreV2Blob(final String blobName, final Blob blob) {
    // Stored under the digest taken from the blob name, or under the blob's own hash when the last
    // segment of the name is not a digest; the attribute map starts empty.
    dockerContentFacet.putBlob(
        digestFromPath(blobName, blob),
        payload(blob),
        AssetKind.BLOB,
        new HashMap<>());
  }

  @Override
  public void restoreV2Manifest(final String blobName, final Blob blob, final String name) {
    dockerContentFacet.putManifestByDigest(name, digestFromPath(blobName, blob), payload(blob));
  }

  @Override
  public void restoreV2Tag(final Blob blob, final String name, final String tag) {
    // The tag's digest comes from the manifest content, hashed after any signature block is
    // stripped, not from a blob name; a read failure surfaces as DigestInvalid.
    DockerDigest digest = getManifestDigest(name, blob);
    dockerContentFacet.putManifestByTag(name, tag, digest, payload(blob));
  }

  @Override
  public void restoreV2Catalog(final String blobName, final Blob blob) {
    // Catalog, tag-list, V1 image, ancestry and tags blobs are all stored under their blob name as
    // hard-linked blobs, with no digest computed.
    dockerContentFacet.putHardLinkedBlob(blobName, payload(blob), AssetKind.CATALOG, new HashMap<>());
  }

  @Override
  public void restoreV2TagsList(final String blobName, final Blob blob) {
    dockerContentFacet.putHardLinkedBlob(blobName, payload(blob), AssetKind.TAG_LIST, new HashMap<>());
  }

  @Override
  public void restoreV1Image(final String blobName, final Blob blob) {
    dockerContentFacet.putHardLinkedBlob(blobName, payload(blob), AssetKind.IMAGES, new HashMap<>());
  }

  @Override
  public void restoreV1LayerMetadata(final String blobName, final Blob blob, final String layerId, final String type) {
    Map<String, Object> attributes = new HashMap<>();
    try {
      // Only the parent entry of the metadata is kept; if the metadata has no parent, null is
      // stored for it in the map.
      Map<String, Object> metadata = DockerFacetUtils.readLayerMetadata(blob::getInputStream);
      attributes.put("parent", metadata.get("parent"));
      attributes.put("layerId", layerId);
      dockerContentFacet.putHardLinkedBlob(blobName, payload(blob), AssetKind.LAYER_METADATA, attributes);
    }
    catch (IOException e) {
      // On a read failure nothing is stored for this layer, because the put above sits inside the
      // try; the error is only logged.
      log.error("Unable to restore v1 layer metadata id {} and type {}", layerId, type, e);
    }
  }

  @Override
  public void restoreV1LayerContent(final String blobName, final Blob blob, final String layerId, final String type) {
    Map<String, Object> attributes = new HashMap<>();
    // If the blob name ends in a parseable digest, content_digest holds that digest as a string;
    // otherwise it holds the hash of the layer bytes.
    DockerDigest digest = digestFromPath(blobName, blob);
    attributes.put("content_digest", digest.toString());
    attributes.put("layerId", layerId);
    dockerContentFacet.putHardLinkedBlob(blobName, payload(blob), AssetKind.LAYER_CONTENT, attributes);
  }

  @Override
  public void restoreV1LayerAncestry(final String blobName, final Blob blob, final String layerId, final String type) {
    dockerContentFacet.putHardLinkedBlob(blobName, payload(blob), AssetKind.LAYER_ANCESTRY, new HashMap<>());
  }

  @Override
  public void restoreV1Tag(final String blobName, final Blob blob, final String name, final String tag) {
    Map<String, Object> attributes = new HashMap<>();
    DockerDigest digest = digestFromPath(blobName, blob);
    attributes.put("content_digest", digest.toString());
    Map<String, Object> componentAttributes = new HashMap<>();
    componentAttributes.put("imageName", name);
    componentAttributes.put("imageTag", tag);

    try {
      // The same layer id goes into both the asset attributes and the component attributes.
      String layerId = DockerFacetUtils.readLayerId(blob::getInputStream);
      attributes.put("layerId", layerId);
      componentAttributes.put("layerId", layerId);
    }
    catch (IOException e) {
      // Unlike layer metadata, a read failure here still stores the tag below, only without any
      // layerId attribute.
      log.error("Unable to restore v1 tag", e);
    }
    dockerContentFacet.putTag(name, tag, payload(blob), attributes, componentAttributes);
  }

  @Override
  public void restoreV1Tags(final String blobName, final Blob blob) {
    dockerContentFacet.putHardLinkedBlob(blobName, payload(blob), AssetKind.TAGS, new HashMap<>());
  }

  /**
   * Turns an IOException from the manifest utility into DigestInvalid naming the image; the cause
   * is not attached.
   */
  private DockerDigest getManifestDigest(final String name, final Blob blob) {
    try {
      return v2ManifestUtil.manifestDigest(blob::getInputStream);
    }
    catch (IOException e) {
      throw new V2Exception.DigestInvalid("Unable to generate digest for " + name);
    }
  }

  /**
   * Takes the text after the last '/' (or the whole path if it has none) and tries to parse it;
   * for example, 'v2/-/blobs/sha256:ab12' yields the candidate 'sha256:ab12'. Any exception from
   * parsing falls back to hashing the blob content.
   */
  private static DockerDigest digestFromPath(final String path, final Blob blob) {
    // digest is last path segment
    int lastSlashIndex = path.lastIndexOf('/');
    String potentialDigest = path;
    if (lastSlashIndex != -1) {
      potentialDigest = potentialDigest.substring(lastSlashIndex + 1);
    }
    // digest-shaped?
    try {
      return DockerDigest.parse(potentialDigest);
    }
    catch (Exception e) {
      return digestFromBlob(blob);
    }
  }

  /**
   * Hashes the whole blob stream with the Docker digest algorithm and pairs the result with that
   * algorithm's name; the stream is closed by try-with-resources, and an IOException is rethrown
   * unchecked with the blob id.
   */
  private static DockerDigest digestFromBlob(final Blob blob) {
    try (InputStream in = blob.getInputStream()) {
      HashAlgorithm algorithm = DockerFacetUtils.DOCKER_DIGEST_ALGORITHM;
      return new DockerDigest(algorithm.name(), Hashes.hash(algorithm, in).toString());
    }
    catch (IOException e) {
      throw new UncheckedIOException("Failed to compute hash for blob " + blob.getId(), e);
    }
  }

  /**
   * A new payload is built on each call, so each put gets its own wrapper around the blob.
   */
  private static Payload payload(final Blob blob) {
    return new DetachedBlobPayload(blob);
  }
}
