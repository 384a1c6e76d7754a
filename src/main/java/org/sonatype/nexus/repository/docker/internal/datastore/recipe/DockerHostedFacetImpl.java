/*
 * Stores and serves Docker registry content for a hosted repository: the V1 protocol (images
 * index, layer metadata, layer content, checksums, tags), the V2 protocol (blobs, manifests by tag
 * or digest, tag lists), deletes, and import entry points. Most writes first ingest the payload
 * into a TempBlob hashed with HASH_ALGORITHMS, parse or validate it, and then store it through
 * DockerContentFacet. A V1 layer moves through a fixed order: metadata put marks it inProgress,
 * content upload records its size and checksum, and a matching checksum put clears inProgress.
 * Reads that go through findMetadataAsset refuse in-progress layers. dockerContentFacet is
 * assigned in doInit, so it is null until the facet is initialised.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.google.common.collect.Lists;
import com.google.common.hash.HashCode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.hash.HashAlgorithmHelper;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.utils.HardLinkHelper;
import org.sonatype.nexus.repository.docker.UploadManager;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerFacetUtils;
import org.sonatype.nexus.repository.docker.internal.Upload;
import org.sonatype.nexus.repository.docker.internal.UploadCompletion;
import org.sonatype.nexus.repository.docker.internal.UploadManagerImpl;
import org.sonatype.nexus.repository.docker.internal.V1Exception.ImageAlreadyExists;
import org.sonatype.nexus.repository.docker.internal.V1Exception.ImageNotFound;
import org.sonatype.nexus.repository.docker.internal.V1Exception.ImagesNotFound;
import org.sonatype.nexus.repository.docker.internal.V1Exception.InvalidChecksum;
import org.sonatype.nexus.repository.docker.internal.V1Exception.InvalidLayerMetadata;
import org.sonatype.nexus.repository.docker.internal.V1Exception.RepositoryNotFound;
import org.sonatype.nexus.repository.docker.internal.V1Exception.TagNotFound;
import org.sonatype.nexus.repository.docker.internal.V2Exception.BlobNotFound;
import org.sonatype.nexus.repository.docker.internal.V2Exception.DigestInvalid;
import org.sonatype.nexus.repository.docker.internal.V2Exception.ManifestUnknownByDigest;
import org.sonatype.nexus.repository.docker.internal.V2Exception.ManifestUnknownByTag;
import org.sonatype.nexus.repository.docker.internal.V2Exception.NameUnknown;
import org.sonatype.nexus.repository.docker.internal.V2Exception.TagUnknown;
import org.sonatype.nexus.repository.docker.internal.V2Manifest;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.docker.internal.V2TagListResult;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.repository.view.payloads.StreamPayload;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.sonatype.nexus.repository.view.payloads.TempBlobPayload;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.repository.docker.internal.AssetKind.BLOB;
import static org.sonatype.nexus.repository.docker.internal.AssetKind.IMAGES;
import static org.sonatype.nexus.repository.docker.internal.AssetKind.LAYER_CONTENT;
import static org.sonatype.nexus.repository.docker.internal.AssetKind.LAYER_METADATA;
import static org.sonatype.nexus.repository.docker.internal.DockerAttributes.T_ANCESTRY;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.DOCKER_DIGEST_ALGORITHM;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.HASH_ALGORITHMS;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.blobName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.manifestName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.mapper;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.readImagesIndex;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.readLayerId;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.readLayerMetadata;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.tagName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.v1imagesIndexName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.v1layerContentName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.v1layerMetadataName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.v1tagName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.validateLayerId;
import static org.sonatype.nexus.repository.docker.internal.DockerV1Utility.mergeIndexes;
import static org.sonatype.nexus.repository.docker.internal.datastore.recipe.DockerFacetDatabaseUtils.assetPath;
import static org.sonatype.nexus.repository.docker.internal.datastore.recipe.DockerFacetDatabaseUtils.calculateChecksum;

/**
 * A {@link DockerHostedFacet} implementation.
 */
@Named
public class DockerHostedFacetImpl
    extends DockerHostedFacetSupport
{
  /**
   * Resolved in doInit rather than injected, which is why it is not final; every V1 and V2 method
   * dereferences it.
   */
  private DockerContentFacet dockerContentFacet;

  private final V2ManifestUtil v2ManifestUtil;

  private final DockerAssetSearch dockerAssetSearch;

  private final HashAlgorithmHelper hashAlgorithmHelper;

  private final HardLinkHelper hardLinkHelper;

  @Override
  protected void doInit(final Configuration configuration) throws Exception {
    // The parent is initialised first; the DockerContentFacet lookup comes after it.
    super.doInit(configuration);
    dockerContentFacet = facet(DockerContentFacet.class);
  }

  @Inject
  public DockerHostedFacetImpl(
      final V2ManifestUtil v2ManifestUtil,
      final DockerAssetSearch dockerAssetSearch,
      final HashAlgorithmHelper hashAlgorithmHelper,
      final HardLinkHelper hardLinkHelper,
      @Named("${nexus.docker.upload.lock.size:-64}") final int uploadLockSize)
  {
    // The lock size comes from the nexus.docker.upload.lock.size property, defaulting to 64, and
    // is handed to the support class, which passes it to createUploadManager.
    super(uploadLockSize);
    this.v2ManifestUtil = checkNotNull(v2ManifestUtil);
    this.dockerAssetSearch = checkNotNull(dockerAssetSearch);
    this.hashAlgorithmHelper = checkNotNull(hashAlgorithmHelper);
    this.hardLinkHelper = checkNotNull(hardLinkHelper);
  }

  @Override
  protected UploadManager createUploadManager(final int uploadLockSize) {
    // The lambda delays resolving the blob store until the upload manager calls the supplier, so
    // the lookup runs then rather than when the manager is built.
    return new UploadManagerImpl(
        () -> ((ContentFacetSupport) facet(DockerContentFacet.class)).stores().blobStoreProvider.get(),
        uploadLockSize);
  }

  // == V1 ==

  @Override
  public Content getImagesIndex(final String name) {
    final Content imagesIndexContent =
        dockerContentFacet.get(assetPath(v1imagesIndexName(name)))
            .orElse(null);
    // A missing index asset becomes the V1 ImagesNotFound error. doPutTag relies on this to reject
    // tags for unknown images.
    if (imagesIndexContent == null) {
      throw new ImagesNotFound();
    }
    return imagesIndexContent;
  }

  @Override
  public void putImagesIndex(final String name, final Payload payload) throws IOException {
    // The TempBlob holds the hashed upload for both validation and storage, and try-with-resources
    // releases it once the put has finished or failed.
    try (TempBlob imagesIndexContent = dockerContentFacet.blobs().ingest(
        new Content(payload), HASH_ALGORITHMS)) {
      readImagesIndex(imagesIndexContent); // validates content
      doPutImagesIndex(name, imagesIndexContent, payload);
    }
  }

  /**
   * The first put for a name stores the uploaded bytes unchanged. Later puts merge the stored
   * index with the new one and replace the asset with the re-serialised JSON, so entries from
   * earlier pushes are kept.
   */
  protected void doPutImagesIndex(final String name, final TempBlob imagesIndexContent, final Payload payload)
      throws IOException
  {
    final String imagesIndexPath = assetPath(v1imagesIndexName(name));
    Content existingImagesIndexContent =
        dockerContentFacet.get(imagesIndexPath).orElse(null);

    if (existingImagesIndexContent == null) {
      dockerContentFacet.putHardLinkedBlob(imagesIndexPath, imagesIndexContent,
          new Content(payload), IMAGES, new HashMap<>());
    }
    else {
      // The existing index is read through its stream supplier and the new one from the temp blob;
      // mergeIndexes receives the stored index first.
      final List<Map<String, Object>> mergedIndex = mergeIndexes(
          readImagesIndex(existingImagesIndexContent::openInputStream),
          readImagesIndex(imagesIndexContent));
      // The merged bytes are written as a fresh application/json payload, not as the uploaded
      // blob.
      final byte[] buf = mapper.writeValueAsBytes(mergedIndex);
      dockerContentFacet.putHardLinkedBlob(imagesIndexPath,
          new Content(new BytesPayload(
              buf, "application/json")),
          IMAGES, new HashMap<>());
    }
  }

  @Override
  public Content getLayerMetadata(final String layerId) throws IOException {
    // findMetadataAsset throws ImageNotFound both when the layer is absent and when it is still in
    // progress, so only published layers are returned.
    FluentAsset layerMetadataAsset = findMetadataAsset(layerId);
    final Content content = layerMetadataAsset.download();
    final AttributesMap formatAttributes = layerMetadataAsset.attributes("docker");
    // The V1 size and checksum headers are copied from the stored docker attributes onto the
    // returned Content, so the response layer can emit them.
    content.getAttributes().set("X-Docker-Size", formatAttributes.get("X-Docker-Size"));
    content.getAttributes().set("X-Docker-Checksum-Payload", formatAttributes.get("X-Docker-Checksum-Payload"));
    // The digest is read from content_digest under the docker child of the full attribute map,
    // unlike the two lines above, which read from the format attributes.
    content.getAttributes().set("Docker-Content-Digest", layerMetadataAsset.attributes().child("docker").get("content_digest"));
    layerMetadataAsset.markAsDownloaded();
    return content;
  }

  @Override
  public void putLayerMetadata(final String layerId, final Payload payload) throws IOException {
    // The id is checked before anything is ingested, so a bad id costs no temp blob.
    validateLayerId(layerId);
    try (TempBlob layerMetadataContent = dockerContentFacet.blobs().ingest(new Content(payload), HASH_ALGORITHMS)) {
      // True means the parent layer must already exist. Imports pass false instead.
      doPutLayerMetadata(layerId, layerMetadataContent, payload, true);
    }
  }

  /**
   * Parses the metadata JSON and checks its id. It then builds the ancestry by taking the parent's
   * ancestry and prepending this layer. For example, a parent with ancestry [p, g] gives [layerId,
   * p, g], and a layer with no parent gives [layerId]. Finally it creates or updates the metadata
   * asset in the in-progress state.
   */
  private void doPutLayerMetadata(final String layerId,
                                  final TempBlob layerMetadataContent,
                                  final Payload payload,
                                  final boolean verifyParentLevel) throws IOException
  {
    final Map<String, Object> layerMetadata = readLayerMetadata(layerMetadataContent);
    verifyLayerMetadata(layerId, layerMetadata);

    final String parentId = (String) layerMetadata.get("parent");
    List<String> ancestry = null;
    AttributesMap parentFormatAttributes = new AttributesMap();
    if (parentId != null) {
      Optional<FluentAsset> asset = dockerContentFacet.findAsset(assetPath(v1layerMetadataName(parentId)));
      if (asset.isPresent()) {
        parentFormatAttributes = asset.get().attributes().child("docker");
        ancestry = parentFormatAttributes.get("ancestry", T_ANCESTRY);
      }

      // When verifying, a missing parent fails. In either mode, a parent that is still in progress
      // fails. If the parent is missing during an import, the attributes stay empty, so inProgress
      // is null, the check passes and the ancestry starts fresh.
      if ((verifyParentLevel && !asset.isPresent()) || Boolean.TRUE.equals(parentFormatAttributes.get("inProgress"))) {
        throw new InvalidLayerMetadata("Image depends on a non existing parent");
      }
    }
    if (ancestry == null) { // first element, create the list
      ancestry = Lists.newArrayList();
    }
    //either creating the new list or add current id to existing one
    ancestry.add(0, layerId);

    final String metadataAssetPath = assetPath(v1layerMetadataName(layerId));

    // An existing asset contributes its docker attributes so that new values overwrite them in
    // place. A new layer starts from an empty map.
    Optional<FluentAsset> metadataAsset = dockerContentFacet.findAsset(metadataAssetPath);
    AttributesMap formatAttributes = metadataAsset.isPresent() ? metadataAsset.get().attributes().child("docker") :
        new AttributesMap();
    formatAttributes.set("parent", parentId);
    formatAttributes.set("ancestry", ancestry);
    formatAttributes.set("arch", layerMetadata.get("architecture"));
    formatAttributes.set("os", layerMetadata.get("os"));

    // Re-sending metadata is allowed only while the layer is in progress. The exception fires
    // before withAttribute, so the updated values are not written back through it. The stored blob
    // is not replaced on this path; only the attributes change.
    if (metadataAsset.isPresent()) {
      if (!Boolean.TRUE.equals(formatAttributes.get("inProgress"))) {
        throw new ImageAlreadyExists();
      }
      // remove the checksum payload in progress just to be sure this image will not match a put checksum
      formatAttributes.remove("X-Docker-Checksum-Payload");
      metadataAsset.get().withAttribute("docker", formatAttributes);
    }
    else {
      // A new layer is stored with its blob, its layerId and inProgress set to true. It stays
      // unreadable through findMetadataAsset until a checksum put or an import clears the flag.
      formatAttributes.set("layerId", layerId);
      formatAttributes.set("inProgress", true);
      dockerContentFacet.putHardLinkedBlob(metadataAssetPath, layerMetadataContent,
          new Content(payload), LAYER_METADATA, formatAttributes.backing());
    }
  }

  private void verifyLayerMetadata(final String layerId, final Map<String, Object> layerMetadata) {
    // The JSON must carry an id key, and its value must equal the id in the request path.
    if (!layerMetadata.containsKey("id")) {
      throw new InvalidLayerMetadata("Missing key 'id' in JSON");
    }

    if (!layerMetadata.get("id").equals(layerId)) {
      throw new InvalidLayerMetadata("JSON data contains invalid id");
    }
  }

  @Override
  public Content getLayerContent(final String layerId) {
    // findMetadataAsset is called only for its exceptions, and its result is discarded. Content of
    // a missing or in-progress layer is therefore refused with ImageNotFound even if the content
    // asset exists.
    validateLayerId(layerId);
    findMetadataAsset(layerId);
    Content layerContentAsset =
        dockerContentFacet.get(assetPath(v1layerContentName(layerId)))
            .orElse(null);
    if (layerContentAsset == null) {
      throw new ImageNotFound();
    }
    return layerContentAsset;
  }

  @Override
  public void putLayerContent(final String layerId, final Payload payload) throws IOException {
    validateLayerId(layerId);
    try (TempBlob layerContent = dockerContentFacet.blobs().ingest(new Content(payload), HASH_ALGORITHMS)) {
      doPutLayerContent(layerId, layerContent, payload);
    }
  }

  @Override
  public void putLayerContent(final String layerId, final Payload payload, final File content) throws IOException {
    validateLayerId(layerId);
    // Checksums are computed straight from the file. The SHA1 value identifies the hard-linked
    // blob, so no temp blob copy is made.
    Map<HashAlgorithm, HashCode> checksums = hashAlgorithmHelper.calculateChecksums(content, HASH_ALGORITHMS);
    Blob blob = hardLinkHelper.ingestHardLink(getRepository(), content, checksums.get(HashAlgorithm.SHA1));
    doPutLayerContent(layerId, blob, checksums, payload);
  }

  protected void doPutLayerContent(final String layerId, final TempBlob layerContent, final Payload payload)
      throws IOException
  {
    // The in-progress metadata is fetched before any content is written. A missing layer fails
    // with ImageNotFound and a published one with ImageAlreadyExists, so neither path leaves a
    // stray content asset.
    FluentAsset asset = findInProgressMetadataAsset(layerId);
    Content content = new Content(payload);
    final String layerContentPath = assetPath(v1layerContentName(layerId));

    final Map<String, Object> layerAttrs = new HashMap<>();
    layerAttrs.put("layerId", layerId);
    // The content asset carries the layerId as a docker attribute. getLayerAncestry matches on
    // that attribute text.
    final Content layerAsset = dockerContentFacet.putHardLinkedBlob(layerContentPath, layerContent,
        content, LAYER_CONTENT, layerAttrs);
    // The expected checksum is derived by calculateChecksum from the stored metadata and the newly
    // stored layer content. It is kept as a string so that doPutLayerChecksum can compare it with
    // the client's value.
    final String checksum = calculateChecksum(asset.download(), layerAsset).toString();
    fillLayerMetadataAttributes(layerId, asset, content, checksum);
  }

  protected void doPutLayerContent(final String layerId, final Blob layerContent,
                                  final Map<HashAlgorithm, HashCode> checksums, final Payload payload)
  {
    FluentAsset asset = findInProgressMetadataAsset(layerId);
    final String layerContentPath = assetPath(v1layerContentName(layerId));
    Content content = new Content(payload);
    // The hard-link variant passes precomputed checksums and no attribute map, so the layerId is
    // added afterwards by looking the asset up again.
    dockerContentFacet.putHardLinkedBlob(layerContentPath, layerContent, checksums, content, LAYER_CONTENT);
    FluentAsset layerAsset = dockerContentFacet.findAsset(layerContentPath).orElseThrow(ImageNotFound::new);
    AttributesMap layerAttrs = layerAsset.attributes().child("docker");
    layerAttrs.set("layerId", layerId);
    layerAsset.withAttribute("docker", layerAttrs.backing());

    // Here the expected checksum is the content's own digest under DOCKER_DIGEST_ALGORITHM, taken
    // from the precomputed map rather than combined with the metadata.
    final String checksum = checksums.get(DOCKER_DIGEST_ALGORITHM).toString();

    fillLayerMetadataAttributes(layerId, asset, content, checksum);
  }

  @Override
  public void doPutLayerChecksum(final String layerId, final String checksum) {
    Optional<FluentAsset> metadataAsset = dockerContentFacet.findAsset(assetPath(v1layerMetadataName(layerId)));
    if (!metadataAsset.isPresent()) {
      throw new ImageNotFound();
    }
    final AttributesMap formatAttributes = metadataAsset.get().attributes().child("docker");
    if (!Boolean.TRUE.equals(formatAttributes.get("inProgress"))) {
      throw new ImageAlreadyExists("Cannot set this image checksum");
    }

    final Object actualChecksum = formatAttributes.get("X-Docker-Checksum-Payload");
    if (!checksum.equals(actualChecksum)) {
      log.error("Wrong checksum. Actual: {}; Expected: {}", actualChecksum, checksum);
      throw new InvalidChecksum("Checksum mismatch");
    }
    // Removing inProgress publishes the layer. From then on, findMetadataAsset returns it, and
    // further metadata, content or checksum puts get ImageAlreadyExists.
    formatAttributes.remove("inProgress");
    metadataAsset.get().withAttribute("docker", formatAttributes.backing());
  }

  @Override
  public Content getLayerAncestry(final String layerId) throws IOException {
    validateLayerId(layerId);
    Optional<FluentAsset> metaDataAsset = dockerContentFacet.findAsset(assetPath(v1layerMetadataName(layerId)));
    if (metaDataAsset.isPresent()) {
      AttributesMap formatAttributes = metaDataAsset.get().attributes().child("docker");
      // The filter is applied to the SQL text of each asset's attributes and keeps only assets
      // with a component. The pattern requires docker, then layerId, then this id, in that order,
      // with any characters between and after them.
      String where = String
          .format("%s IS NOT NULL AND %s LIKE #{filterParams.layerId}", "component_id", "attributes::text");
      Map<String, Object> parameters = new HashMap<>();
      parameters.put("layerId", "%docker%layerId%" + layerId + "%");
      Iterable<FluentAsset> assets = dockerContentFacet.findAssets(where, parameters);
      // Each matching asset is marked downloaded. The response itself comes only from the metadata
      // asset's ancestry list.
      for (FluentAsset asset : assets) {
        asset.markAsDownloaded();
      }
      // The ancestry list is serialised as a JSON array, for example ["abc","p","g"], with this
      // layer first.
      String ancestry = mapper.writeValueAsString(formatAttributes.get("ancestry"));
      return new Content(new StringPayload(ancestry, "application/json"));
    }
    else {
      throw new ImageNotFound();
    }
  }

  @Override
  public Content getTags(final String name) throws IOException {
    // Tag components are looked up by image name. Their versions are the tag names.
    final Iterable<FluentComponent> tagComponents = dockerContentFacet.findComponentsByName(name);
    Map<String, String> tags = new HashMap<>();
    for (FluentComponent tagComponent : tagComponents) {
      // Versions become keys. A repeated version keeps the layer id of the last component seen;
      // tags pushed over v2 have no layer id and are not v1 tags.
      Object layerId = tagComponent.attributes("docker").get("layerId");
      if (layerId != null) {
        tags.put(tagComponent.version(), layerId.toString());
      }
    }
    // A name that has only V2 tags yields an empty map and is reported as RepositoryNotFound. For
    // example, components latest with layerId abc and v2 without one give {"latest":"abc"}.
    if (tags.isEmpty()) {
      throw new RepositoryNotFound();
    }

    return new Content(new StringPayload(mapper.writeValueAsString(tags), "application/json"));
  }

  @Override
  public Content getTag(final String name, final String tag) throws IOException {
    // Both the tag component and the V1 tag asset must exist. A component without the asset still
    // fails with TagNotFound.
    final Optional<FluentComponent> tagComponent = dockerContentFacet.findComponentByNameAndTag(name, tag);
    if (!tagComponent.isPresent()) {
      throw new TagNotFound();
    }
    final String tagAssetName = assetPath(v1tagName(name, tag));
    final Content tagAssetContent =
        dockerContentFacet.get(tagAssetName).orElse(null);
    if (tagAssetContent == null) {
      throw new TagNotFound();
    }
    final String layerId = tagComponent.get().attributes().child("docker").get("layerId").toString();
    // The layer id is serialised on its own, so the body is a quoted JSON string such as "abc".
    return new Content(new StringPayload(mapper.writeValueAsString(layerId),
        "application/json"));
  }

  @Override
  public void putTag(final String name,
                     final String tag,
                     final @Nullable Map<String, String> daemonMetadata,
                     final Payload payload) throws IOException
  {
    // The tag name is validated before the body is ingested.
    DockerFacetUtils.validateTagName(tag);
    try (TempBlob tagContent = dockerContentFacet.blobs().ingest(payload, HASH_ALGORITHMS)) {
      doPutTag(name, tag, daemonMetadata, tagContent, payload);
    }
  }

  protected void doPutTag(final String name,
                          final String tag,
                          final @Nullable Map<String, String> daemonMetadata,
                          final TempBlob tagContent,
                          final Payload payload) throws IOException
  {
    // The order is fixed: the images index must exist, then the layer id is read from the tag
    // body, and then that layer must be published, or findMetadataAsset throws ImageNotFound.
    getImagesIndex(name); // verify that images exist, otherwise throws

    final String layerId = readLayerId(tagContent);

    FluentAsset metadataAsset = findMetadataAsset(layerId);
    final Optional<FluentComponent> existingTagComponent = dockerContentFacet.findComponentByNameAndTag(name, tag);
    final Map<String, Object> componentAttributes;
    if (existingTagComponent.isPresent()) {
      // An existing component's docker map is reused and overwritten key by key. Keys not set
      // below, such as an earlier daemonMetadata when none is supplied now, keep their stored
      // values.
      componentAttributes = existingTagComponent.get().attributes().child("docker").backing();
    }
    else {
      componentAttributes = new HashMap<>();
    }
    componentAttributes.put("layerId", layerId);
    // The tag records the layer's full ancestry as it was when the tag was written.
    componentAttributes.put("layerAncestry", metadataAsset.attributes().child("docker").get("ancestry"));
    if (daemonMetadata != null) {
      componentAttributes.put("daemonMetadata", daemonMetadata);
    }
    final Map<String, Object> assetAttributes = new HashMap<>();
    assetAttributes.put("layerId", layerId);

    // The stored tag asset reuses the temp blob and keeps the request's content type. The layerId
    // goes both on the asset and on the component.
    dockerContentFacet.putTag(name, tag, new TempBlobPayload(tagContent, payload.getContentType()), assetAttributes, componentAttributes);
  }

  // == V2 ==

  @Override
  public Content getBlob(final DockerDigest digest) {
    String blobName = blobName(digest);
    // Blobs are looked up only by digest. The repository name plays no part in the path here.
    Content blobContent = dockerContentFacet.get(assetPath(blobName)).orElse(null);
    if (blobContent == null) {
      throw new BlobNotFound(digest);
    }
    return blobContent;
  }

  @Override
  public void deleteBlob(final DockerDigest digest) {
    String blobName = assetPath(blobName(digest));
    // Only the blob asset at the digest path is removed. A digest with no asset fails with
    // BlobNotFound.
    Optional<FluentAsset> asset = dockerContentFacet.findAsset(blobName);
    if (!asset.isPresent()) {
      throw new BlobNotFound(digest);
    }
    asset.get().delete();
  }

  @Override
  protected UploadCompletion createUploadCompletion(final String name,
                                                    final DockerDigest digest,
                                                    final Content content,
                                                    final Upload upload) {
    // The range covers the whole upload from byte zero. For example, an upload of 100 bytes
    // reports "0-99".
    return new UploadCompletion(content, name, digest.toString(), "0-" + (upload.length() - 1));
  }

  @Override
  protected Content saveUploadToAsset(final Upload upload, final DockerDigest digest) throws IOException {
    // A new digest is stored from the upload stream as application/gzip. An existing digest is not
    // rewritten: the upload is checked against the digest and the stored content is returned.
    Optional<FluentAsset> asset = dockerContentFacet.findAsset(assetPath(blobName(digest)));
    if (!asset.isPresent()) {
      Content content = new Content(new StreamPayload(upload::getInputStream, upload.length(), "application/gzip"));
      return dockerContentFacet.putBlob(digest, content, BLOB, new HashMap<>());
    }
    else {
      return getContent(upload, digest, asset.get());
    }
  }

  @Override
  protected Content saveUploadToAssetViaHardLink(final File blobLocation,
                                                 final Upload upload,
                                                 final DockerDigest digest) throws IOException
  {
    // Same choice as saveUploadToAsset, except that a new blob is hard-linked from blobLocation
    // instead of being copied from the stream.
    Optional<FluentAsset> asset = dockerContentFacet.findAsset(assetPath(blobName(digest)));
    if (!asset.isPresent()) {
      Content content = new Content(new StreamPayload(upload::getInputStream, upload.length(), "application/gzip"));
      return dockerContentFacet.putHardLinkedBlob(blobLocation, digest, content, BLOB);
    }
    return getContent(upload, digest, asset.get());
  }

  @Override
  public Content getTagList(final String name) throws IOException {
    final Iterable<FluentComponent> components = dockerContentFacet.findComponentsByName(name);
    // A name with no components at all fails with NameUnknown before the result is built.
    if (!components.iterator().hasNext()) {
      throw new NameUnknown(name);
    }
    final V2TagListResult tagList = new V2TagListResult(name, new ArrayList<>());
    for (FluentComponent component : components) {
      tagList.tags().add(component.version());
    }
    // Natural string order is used, so ["latest", "1.0"] becomes ["1.0", "latest"] because '1'
    // sorts before 'l'.
    tagList.tags().sort(null);
    return new Content(new StringPayload(mapper.writeValueAsString(tagList), "application/json"));
  }

  @Override
  public Content putManifestByTag(final String name,
                                  final String tag,
                                  final Payload payload,
                                  boolean verifyManifest)
      throws IOException
  {
    try (TempBlob manifestContent = dockerContentFacet.blobs().ingest(payload, HASH_ALGORITHMS)) {
      // The first read uses application/json only to learn the manifest's own media type. That
      // type is then passed on and used for the parse that stores it.
      V2Manifest v2Manifest = v2ManifestUtil.readManifest(manifestContent, name, "application/json");
      return doPutManifestByTag(name, tag, manifestContent, v2Manifest.getMediaType(), new Content(payload),
          verifyManifest);
    }
  }

  protected Content doPutManifestByTag(final String name,
                                       final String tag,
                                       final TempBlob manifestContent,
                                       final @Nullable String manifestContentType,
                                       final Content content,
                                       boolean verifyManifest)
      throws IOException
  {
    // The digest is computed from the uploaded bytes and passed on as the expected digest, so the
    // mismatch check in doPutManifestByDigest always passes on this path.
    final DockerDigest manifestDigest = v2ManifestUtil.manifestDigest(manifestContent);
    Content digestContent = doPutManifestByDigest(name, tag, manifestDigest, manifestContent, manifestContentType,
        content, verifyManifest); // validates content
    // The manifest is stored by digest first. The tag entry is then written from that stored
    // content, so a failed validation leaves no tag.
    return dockerContentFacet.putManifestByTag(name, tag, manifestDigest, digestContent);
  }

  @Override
  public Content putManifestByDigest(final String name,
                                     final DockerDigest digest,
                                     final Payload payload,
                                     boolean verifyManifest)
      throws IOException
  {
    try (TempBlob manifestContent = dockerContentFacet.blobs().ingest(new Content(payload), HASH_ALGORITHMS)) {
      V2Manifest v2Manifest = v2ManifestUtil.readManifest(manifestContent, name, "application/json");
      return doPutManifestByDigest(name, null, digest, manifestContent, v2Manifest.getMediaType(),
          new Content(payload), verifyManifest);
    }
  }

  protected Content doPutManifestByDigest(final String name,
                                          final @Nullable String tag,
                                          final DockerDigest digest,
                                          final TempBlob manifestContent,
                                          final @Nullable String manifestContentType,
                                          final Content content,
                                          boolean verifyManifest)
      throws IOException
  {
    // Validation runs only when verifyManifest is true. Imports pass false and skip it. The tag is
    // null for digest pushes.
    final V2Manifest v2Manifest = v2ManifestUtil.readManifest(manifestContent, name, manifestContentType);
    if (verifyManifest) {
      v2ManifestUtil.validateManifest(getRepository(), name, tag, v2Manifest);
    }

    final DockerDigest manifestDigest = v2ManifestUtil.manifestDigest(manifestContent);
    // For a push by digest, the client-supplied digest must equal the digest of the bytes
    // received, or DigestInvalid is thrown.
    if (!manifestDigest.equals(digest)) {
      throw new DigestInvalid("digest mismatch");
    }

    // The stored payload is the temp blob tagged with the manifest media type. It is wrapped in a
    // Content built from the incoming one.
    return dockerContentFacet.putManifestByDigest(name, manifestDigest,
        new Content(content, new TempBlobPayload(manifestContent, manifestContentType)));
  }

  @Override
  protected Iterable<String> getUniqueComponentNames()
  {
    // The names are collected into a HashSet to drop duplicates. Their order is not kept.
    Set<String> uniqueComponentsNames = new HashSet<>();
    Iterable<String> componentsNames = dockerContentFacet.components().names("");
    for (String componentName : componentsNames) {
      uniqueComponentsNames.add(componentName);
    }
    return uniqueComponentsNames;
  }

  @Override
  public Content getManifestByTag(final String name, final String tag, final V2Manifest.SchemaVersion schemaVersion)
      throws IOException
  {
    Content manifestAsset =
        dockerContentFacet.get(assetPath(tagName(name, tag))).orElse(null);
    if (manifestAsset == null) {
      throw new ManifestUnknownByTag(name, tag);
    }
    // mayDowngrade may convert the stored manifest to the requested schema version before it is
    // wrapped for the response.
    Content content = v2ManifestUtil.mayDowngrade(manifestAsset, name, tag, schemaVersion, getRepository());
    return DockerFacetUtils.createDockerManifestContent(content, content.getContentType());
  }

  @Override
  public Content getManifestByDigest(final String name, final DockerDigest digest) {
    Content manifestAsset =
        dockerContentFacet.get(assetPath(manifestName(name, digest)))
            .orElse(null);
    // When there is no manifest at the digest path, a content-digest search within this name and
    // repository is used. If several paths match, the first one the set's iterator yields is
    // served.
    if (manifestAsset == null) {
      Set<String> manifestsNames = dockerAssetSearch.findByContentDigest(digest, name, getRepository().getName());
      if (!manifestsNames.isEmpty()) {
        manifestAsset =
            dockerContentFacet.get(manifestsNames.iterator().next())
                .orElse(null);
      }
      if (manifestAsset == null) {
        throw new ManifestUnknownByDigest(name, digest);
      }
    }
    return DockerFacetUtils.createDockerManifestContent(manifestAsset, manifestAsset.getContentType());
  }

  // == Delete ==

  @Override
  public void deleteTag(final String name, final String tag) {
    // A missing tag asset fails with TagUnknown before anything is deleted. The component is then
    // removed only if it is found.
    FluentAsset asset = dockerContentFacet.findAsset(assetPath(tagName(name, tag)))
        .orElseThrow(() -> new TagUnknown(name, tag));
    asset.delete();
    dockerContentFacet.findComponentByNameAndTag(name, tag)
        .ifPresent(FluentComponent::delete);
  }

  @Override
  public void deleteManifestByDigest(final String name, final DockerDigest digest) {
    // Both strategies always run, since they sit in separate ifs rather than a short-circuit
    // condition. The call fails only when neither deleted anything.
    boolean changed = false;

    if (maybeDeleteByContentDigest(digest, name)) {
      changed = true;
    }
    if (maybeDeleteByTag(digest, name)) {
      changed = true;
    }

    // fail if nothing deleted
    if (!changed) {
      throw new ManifestUnknownByDigest(name, digest);
    }
  }

  private boolean maybeDeleteByTag(final DockerDigest digest, final String namespace) {
    boolean isDeleted = false;
    // For each manifest path with this content digest, the asset and its tag component are deleted
    // together. Assets with no component, or whose component cannot be found again by name and
    // version, are left in place.
    Set<String> manifestsPaths = dockerAssetSearch.findByContentDigest(digest, namespace, getRepository().getName());
    if (!manifestsPaths.isEmpty()) {
      for (String manifestPath : manifestsPaths) {
        Optional<FluentAsset> manifest = dockerContentFacet.findAsset(manifestPath);
        if (manifest.isPresent()) {
          FluentAsset manifestAsset = manifest.get();
          Optional<Component> assetComponent = manifestAsset.component();
          if (assetComponent.isPresent()) {
            Component tagComponent = assetComponent.get();
            Optional<FluentComponent> component = dockerContentFacet
                .findComponentByNameAndTag(tagComponent.name(), tagComponent.version());
            if (component.isPresent()) {
              manifestAsset.delete();
              component.get().delete();
              isDeleted = true;
            }
          }
        }
      }
    }
    return isDeleted;
  }

  private boolean maybeDeleteByContentDigest(final DockerDigest digest, final String name) {

    // Removes only the manifest stored at the digest path for this name. Tag-addressed copies are
    // left to maybeDeleteByTag.
    Optional<FluentAsset> manifestAsset =
        dockerContentFacet.findAsset(assetPath(manifestName(name, digest)));
    if (manifestAsset.isPresent()) {
      manifestAsset.get().delete();
      return true;
    }
    return false;
  }

  // == Internal ==

  private FluentAsset findMetadataAsset(final String layerId) {
    // Returns only published layers. Both a missing asset and one still flagged inProgress raise
    // the same ImageNotFound.
    Optional<FluentAsset> metadataAsset =
        dockerContentFacet.findAsset(assetPath(v1layerMetadataName(layerId)));
    if (!metadataAsset.isPresent()) {
      throw new ImageNotFound();
    }
    final AttributesMap formatAttributes = metadataAsset.get().attributes().child("docker");
    if (Boolean.TRUE.equals(formatAttributes.get("inProgress"))) {
      throw new ImageNotFound();
    }
    return metadataAsset.get();
  }

  @Override
  public Content importManifestByDigest(final String name,
                                        final DockerDigest digest,
                                        final Payload payload)
      throws IOException
  {
    // An import is a digest push with manifest validation turned off.
    return putManifestByDigest(name, digest, payload, false);
  }

  @Override
  public Content importManifestByTag(final String name,
                                     final String tag,
                                     final Payload payload)
      throws IOException
  {
    // Same path as putManifestByTag, except that verifyManifest is false, so the manifest is not
    // validated against the repository.
    Content content = new Content(payload);
    try (TempBlob manifestContent = dockerContentFacet.blobs().ingest(new Content(payload), HASH_ALGORITHMS)) {
      V2Manifest v2Manifest = v2ManifestUtil.readManifest(manifestContent, name, "application/json");
      return doPutManifestByTag(name, tag, manifestContent, v2Manifest.getMediaType(), content, false);
    }
  }

  @Override
  public Content importV1LayerMetadata(final String id, final Payload payload) throws IOException {
    validateLayerId(id);
    Content asset = new Content(payload);
    try (TempBlob layerMetadataContent = dockerContentFacet.blobs().ingest(asset, HASH_ALGORITHMS)) {
      // Passing false lets an imported layer name a parent that is not present yet. A parent that
      // is still in progress is still rejected.
      doPutLayerMetadata(id, layerMetadataContent, asset, false);
      return asset;
    }
  }

  @Override
  public Content importV1LayerContent(final String id, final Payload payload) throws IOException {
    putLayerContent(id, payload);
    // The content is stored through the normal in-progress path, and the layer is then published
    // directly, without the client checksum step.
    return publishImportedLayer(id, payload);
  }

  @Override
  public Content importV1LayerContent(final String id, final Payload payload, final File content) throws IOException {
    // Same as the payload variant, but the content is ingested by hard link from the file.
    putLayerContent(id, payload, content);
    return publishImportedLayer(id, payload);
  }

  @Override
  public Content importV1ImagesIndex(final String name, final Payload payload)
      throws IOException
  {
    // The import reuses the normal merge-or-create index put and echoes a Content over the
    // payload.
    putImagesIndex(name, payload);
    return new Content(payload);
  }

  @Override
  public Content importV1Tag(final String name, final String tag, final Payload payload)
      throws IOException
  {
    // No daemon metadata is passed, so an existing tag's stored daemonMetadata is kept.
    putTag(name, tag, null, payload);
    return new Content(payload);
  }

  private void fillLayerMetadataAttributes(final String layerId, final FluentAsset asset,
                                           final Content content, final String checksum)
  {
    // The attributes are read again from the asset passed in, even though
    // findInProgressMetadataAsset checked the flag earlier.
    AttributesMap layerMetadataFormatAttributes = asset.attributes().child("docker");
    // Layer content may only be attached while the metadata is in progress.
    if (!Boolean.TRUE.equals(layerMetadataFormatAttributes.get("inProgress"))) {
      throw new ImageAlreadyExists();
    }

    layerMetadataFormatAttributes.set("layerId", layerId);
    // The size and checksum stored here are what getLayerMetadata returns as headers and what
    // doPutLayerChecksum compares against.
    layerMetadataFormatAttributes.set("X-Docker-Size", content.getSize());
    layerMetadataFormatAttributes.set("X-Docker-Checksum-Payload", checksum);
    asset.withAttribute("docker", layerMetadataFormatAttributes.backing());
  }

  /**
   * Unlike findMetadataAsset, this accepts only metadata that is still in progress: content upload
   * must happen while the layer is in progress, so a published layer is refused before any content
   * is written.
   */
  private FluentAsset findInProgressMetadataAsset(final String layerId) {
    final String layerMetadataPath = assetPath(v1layerMetadataName(layerId));
    FluentAsset asset = dockerContentFacet.findAsset(layerMetadataPath).orElseThrow(ImageNotFound::new);
    if (!Boolean.TRUE.equals(asset.attributes().child("docker").get("inProgress"))) {
      throw new ImageAlreadyExists();
    }
    return asset;
  }

  private Content publishImportedLayer(final String id, final Payload payload) {
    // A missing metadata asset is skipped silently, and the payload is still returned as Content.
    final String metadataAssetPath = assetPath(v1layerMetadataName(id));
    Optional<FluentAsset> metadata = dockerContentFacet.findAsset(metadataAssetPath);
    if (metadata.isPresent()) {
      FluentAsset metadataAsset = metadata.get();
      final AttributesMap formatAttributes = metadataAsset.attributes().child("docker");
      // Clearing inProgress here publishes the layer without comparing any client checksum.
      formatAttributes.remove("inProgress");
      metadataAsset.withAttribute("docker", formatAttributes.backing());
    }
    return new Content(payload);
  }

  /**
   * Used when an upload's digest already has an asset. The upload stream is read once to check it
   * against the digest and closed. The already stored content is then returned, and the upload is
   * not saved.
   */
  private Content getContent(final Upload upload, final DockerDigest digest, final FluentAsset asset) throws IOException {
    try (InputStream inputStream = upload.getInputStream()){
      DockerFacetUtils.validateContentDigest(inputStream, digest);
    }

    log.debug("Digest {} already exists, discarding.", digest);
    log.debug("UUID ALREADY exists {}", upload.getUuid());
    return asset.download();
  }
}
