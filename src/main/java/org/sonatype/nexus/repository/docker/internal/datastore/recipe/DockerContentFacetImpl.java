/*
 * Stores and reads Docker repository content (tags, manifests, layer blobs and their components)
 * in the content datastore. Each put method ingests or receives a blob, saves an asset at a path
 * built from the name, tag or digest, and ends in the asset-level saveAssetWithAttributes, which
 * checks the digest, records content_digest and returns downloadable content carrying a
 * Docker-Content-Digest attribute. Lookups use SQL filters that run LIKE patterns over the
 * attributes column cast to text, and large result sets are paged through continuation tokens.
 * Foreign layer URLs live outside the asset tables and go through a DAO in a separately opened
 * session, stored as JSON text. The write policy is relaxed so that latest tags and
 * digest-addressed manifests can be rewritten under ALLOW_ONCE.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.hash.HashCode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.entity.Continuations;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.hash.HashAlgorithmHelper;
import org.sonatype.nexus.datastore.api.DataSession;
import org.sonatype.nexus.repository.MissingBlobException;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.RepositoryContent;
import org.sonatype.nexus.repository.content.facet.AssetBlobValidator;
import org.sonatype.nexus.repository.content.facet.AssetBlobValidators;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentAssetBuilder;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.fluent.FluentQuery;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.content.utils.HardLinkHelper;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerFacetUtils;
import org.sonatype.nexus.repository.docker.internal.V2Exception;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet;
import org.sonatype.nexus.repository.docker.internal.datastore.store.DockerForeignLayersDAO;
import org.sonatype.nexus.repository.docker.internal.datastore.store.DockerForeignLayersData;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Maps.newHashMap;
import static java.lang.String.format;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.DOCKER_DIGEST_ALGORITHM;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.HASH_ALGORITHMS;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.blobName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.manifestName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.tagName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.v1tagName;
import static org.sonatype.nexus.repository.docker.internal.datastore.recipe.DockerFacetDatabaseUtils.assetPath;

/**
 * {@link DockerContentFacet} implementation for Docker.
 */
@Named("docker")
public class DockerContentFacetImpl
    extends ContentFacetSupport
    implements DockerContentFacet
{
  /**
   * Key of the storage settings map inside the repository configuration attributes; latestPolicy
   * and strictContentTypeValidation are read from it.
   */
  private static final String STORAGE_ATTRIBUTE = "storage";

  /**
   * Path suffix that, with latestPolicy enabled, lets an ALLOW_ONCE repository overwrite the
   * asset.
   */
  private static final String LATEST = "/latest";

  /**
   * Substring of paths for manifests addressed by digest rather than by tag.
   */
  private static final String MANIFEST_SHA256 = "manifests/sha256";

  private static final String P_NAME = "name";

  /**
   * Cast appended to the attributes column so that LIKE can match against its JSON text.
   */
  private static final String AS_TEXT = "::text";

  private static final String LAST_UPDATED = "last_updated";

  /**
   * Two alternative patterns because the serialized JSON differs between the H2 and Postgres
   * stores; the matching parameter values are filled in by findV1ChildAssets.
   */
  private static final String V1_CHILD_ASSETS_FILTER = format("%s LIKE #{filterParams.h2_parent_pattern} OR %s LIKE #{filterParams.postgres_parent_pattern}",
      "attributes" + AS_TEXT,
      "attributes" + AS_TEXT);

  /**
   * Page size for the continuation-based browse methods.
   */
  private static final int BATCH_SIZE = 1000;

  private final HashAlgorithmHelper hashAlgorithmHelper;

  private final HardLinkHelper hardLinkHelper;

  private final AssetBlobValidators assetBlobValidators;

  @Inject
  public DockerContentFacetImpl(
      @Named("docker") final FormatStoreManager formatStoreManager,
      final HashAlgorithmHelper hashAlgorithmHelper,
      final HardLinkHelper hardLinkHelper,
      final AssetBlobValidators assetBlobValidators)
  {
    super(formatStoreManager);
    this.hashAlgorithmHelper = checkNotNull(hashAlgorithmHelper);
    this.hardLinkHelper = checkNotNull(hardLinkHelper);
    this.assetBlobValidators = checkNotNull(assetBlobValidators);
  }

  /**
   * Because && binds tighter than ||, a sha256 manifest is rewritable under ALLOW_ONCE even
   * without latestPolicy, while a latest tag needs latestPolicy. For example, with ALLOW_ONCE and
   * latestPolicy true, a path ending in /latest yields ALLOW; other policies pass through
   * unchanged.
   */
  @Override
  protected WritePolicy writePolicy(final Asset asset) {
    WritePolicy writePolicy = super.writePolicy(asset);
    if (writePolicy == WritePolicy.ALLOW_ONCE &&
        (isLatestPolicy() && asset.path().endsWith(LATEST) || isManifestAndSha256Manifest(asset))) {
      return WritePolicy.ALLOW;
    }

    return writePolicy;
  }

  /**
   * ALLOW always permits updating latest, ALLOW_ONCE only when latestPolicy is on, and any other
   * policy never does.
   */
  @Override
  public boolean canUpdateLatest() {
    WritePolicy writePolicy = getConfiguredWritePolicy();
    return writePolicy == WritePolicy.ALLOW || writePolicy == WritePolicy.ALLOW_ONCE && isLatestPolicy();
  }

  /**
   * Requires the storage attribute map to be present in the configuration; a missing latestPolicy
   * key counts as false.
   */
  private boolean isLatestPolicy() {
    return (boolean) ((Map<String, Object>) repository().getConfiguration()
        .getAttributes()
        .get(STORAGE_ATTRIBUTE)).getOrDefault("latestPolicy", false);
  }

  /**
   * Matches only manifest assets whose path contains manifests/sha256, so tag-addressed manifests
   * stay under the configured policy.
   */
  private boolean isManifestAndSha256Manifest(final Asset asset) {
    return AssetKind.MANIFEST.name().equals(asset.kind()) && asset.path().contains(MANIFEST_SHA256);
  }

  @Override
  public Optional<FluentAsset> findAsset(final String path) {
    return assets().path(path).find();
  }

  @Override
  public Optional<FluentComponent> findComponentByNameAndTag(final String name, final String tag) {
    return components().name(name).version(tag).find();
  }

  /**
   * Exact match on component name; the returned iterable pages through the results lazily as it is
   * iterated.
   */
  @Override
  public Iterable<FluentComponent> findComponentsByName(final String name) {
    String where = format("%s=#{filterParams.nameFilter}", P_NAME);

    Map<String, Object> sqlParams = new HashMap<>();
    sqlParams.put("nameFilter", name);

    return Continuations.iterableOf(components().byFilter(where, sqlParams)::browse);
  }

  /**
   * Attributes are read before markAsDownloaded, and the download goes through the repository's
   * DockerContentFacet, so a missing blob gives an empty result instead of an exception; the
   * stored content_digest, when present, is copied onto the content as Docker-Content-Digest.
   */
  @Override
  public Optional<Content> get(String path) {
    Optional<Content> content = Optional.empty();
    Optional<FluentAsset> asset = findAsset(path);
    if (asset.isPresent()) {
      NestedAttributesMap assetAttributes = asset.get().attributes();

      FluentAsset assetToDownload = asset.get().markAsDownloaded();

      content = facet(DockerContentFacet.class).download(assetToDownload);
      if (!content.isPresent()) {
        return content;
      }

      String digest = (String) assetAttributes.child("docker").get("content_digest");
      if (digest != null) {
        content.get().getAttributes().set("Docker-Content-Digest", digest);
      }
    }

    return content;
  }

  /**
   * Null input gives empty; a missing blob is logged and also gives empty, with the stack trace
   * passed to the logger only when debug logging is on.
   */
  @Override
  public Optional<Content> download(@Nullable FluentAsset fluentAsset) {
    if (fluentAsset == null) {
      return Optional.empty();
    }
    try {
      return Optional.of(fluentAsset.download());
    }
    catch (MissingBlobException e) {
      log.warn(
          "Unable to download content. Repository {} asset {}.",
          fluentAsset.repository().getName(),
          fluentAsset.path(),
          log.isDebugEnabled() ? e : null);
      return Optional.empty();
    }
  }

  /**
   * Lazily iterates every asset matching the filter by browsing page after page.
   */
  @Override
  public Iterable<FluentAsset> findAssets(String filter, Map<String, Object> filterParams) {
    return Continuations.iterableOf(assets().byFilter(filter, filterParams)::browse);
  }

  /**
   * Returns a single page of at most BATCH_SIZE assets; passing the token from the previous page
   * resumes after it.
   */
  @Override
  public Continuation<FluentAsset> findAssets(
      String filter,
      Map<String, Object> filterParams,
      String continuationToken)
  {
    FluentQuery<FluentAsset> fluentAssetsQuery = assets().byFilter(filter, filterParams);
    return fluentAssetsQuery.browse(BATCH_SIZE, continuationToken);
  }

  /**
   * Builds the asset at the path, links it to the component when one is given, saves it with the
   * temporary blob, and takes the content digest from the hashes computed during ingest.
   */
  private Content saveAssetWithAttributes(
      String path,
      @Nullable final DockerDigest digest,
      TempBlob blob,
      Payload content,
      AssetKind assetKind,
      Map<String, Object> attributes,
      @Nullable final FluentComponent component)
  {
    FluentAssetBuilder assetBuilder = assets().path(path).kind(assetKind.name());

    if (component != null) {
      assetBuilder.component(component);
    }

    FluentAsset asset = assetBuilder.blob(blob).save();
    HashCode contentDigest = blob.getHashes().get(DOCKER_DIGEST_ALGORITHM);

    return saveAssetWithAttributes(asset, digest, contentDigest, content, assetKind, attributes);
  }

  /**
   * Used for a blob that already exists with precomputed checksums; no expected digest is passed
   * and the docker attributes start from an empty map, so content_digest is derived from the
   * checksum.
   */
  private Content saveAsset(
      String path,
      Blob blob,
      Map<HashAlgorithm, HashCode> checksums,
      Payload content,
      AssetKind assetKind)
  {
    FluentAssetBuilder assetBuilder = assets().path(path).kind(assetKind.name());

    FluentAsset asset = assetBuilder.blob(blob, checksums).save();
    HashCode contentDigest = checksums.get(DOCKER_DIGEST_ALGORITHM);

    return saveAssetWithAttributes(asset, null, contentDigest, content, assetKind, newHashMap());
  }

  /**
   * Docker attributes are rewritten only when the asset is new or a supplied digest differs from
   * the stored content_digest; otherwise the existing attributes are kept. The given attributes
   * map replaces the whole docker child map and gets content_digest added to it.
   */
  private Content saveAssetWithAttributes(
      final FluentAsset asset,
      @Nullable final DockerDigest digest,
      final HashCode hashCode,
      final Payload content,
      final AssetKind assetKind,
      final Map<String, Object> attributes)
  {

    if (isNewRepositoryContent(asset) ||
        (digest != null && !digest.toString().equals((asset.attributes("docker").get("content_digest"))))) {

      // Only blobs are verified: if the caller's digest is sha256:abc but the ingested content
      // hashes to def, the save fails with DigestInvalid; with either side null no check is made.
      if (assetKind == AssetKind.BLOB && isInvalidBlobDigest(digest, hashCode)) {
        throw new V2Exception.DigestInvalid("digest mismatch");
      }

      // Set attributes only if asset is new or its attributes are going to change
      if (digest != null) {
        attributes.put("content_digest", digest.toString());
      }
      else if (hashCode != null) {
        attributes.put("content_digest", new DockerDigest(DOCKER_DIGEST_ALGORITHM.name(), hashCode.toString()).toString());
      }

      asset.withAttribute("docker", attributes);
    }

    // Runs on every put, new or not, so the cache info is refreshed even when the attributes are
    // left alone.
    asset.markAsCached(content);

    // The header value is read back from the stored attributes, so an unchanged existing asset
    // still reports its recorded digest.
    Content assetContent = asset.download();
    String contentDigest = asset.attributes().child("docker").get("content_digest", String.class);
    if (contentDigest != null) {
      assetContent.getAttributes().set("Docker-Content-Digest", contentDigest);
    }

    return assetContent;
  }

  /**
   * Finds or creates the component for name and tag with a format-normalized version. A new
   * component, recognized by empty attributes, also gets imageName and imageTag. The caller's
   * entries are merged over the existing docker attributes, so keys they do not mention survive;
   * the caller's map is modified and must be mutable.
   */
  private FluentComponent getOrCreateComponent(
      final String name,
      final String tag,
      final Map<String, Object> attributes)
  {
    FluentComponent component = components().name(name).version(tag)
        .normalizedVersion(versionNormalizerService().getNormalizedVersionByFormat(tag, repository().getFormat()))
        .getOrCreate();

    // Checked before withAttribute, since after that the component no longer has empty attributes.
    if (isNewRepositoryContent(component)) {
      attributes.put("imageName", name);
      attributes.put("imageTag", tag);
    }

    Map<String, Object> componentAttributes = component.attributes().child("docker").backing();
    componentAttributes.putAll(attributes);
    component.withAttribute("docker", componentAttributes);

    return component;
  }

  /**
   * The temporary blob is closed when the try block ends, after the asset has been saved from it.
   */
  @Override
  public Content putHardLinkedBlob(
      final String path,
      final Payload content,
      final AssetKind assetKind,
      final Map<String, Object> attributes)
  {
    try (TempBlob blob = blobs().ingest(content, DockerFacetUtils.HASH_ALGORITHMS)) {
      return saveAssetWithAttributes(path, null, blob, content, assetKind, attributes, null);
    }
  }

  /**
   * The caller owns the temporary blob and is responsible for closing it.
   */
  @Override
  public Content putHardLinkedBlob(
      final String path,
      final TempBlob blob,
      final Payload content,
      final AssetKind assetKind,
      final Map<String, Object> attributes)
  {
    return saveAssetWithAttributes(path, null, blob, content, assetKind, attributes, null);
  }

  /**
   * Saves an asset over an existing blob with known checksums instead of ingesting content.
   */
  @Override
  public Content putHardLinkedBlob(
      final String path,
      final Blob blob,
      final Map<HashAlgorithm, HashCode> checksums,
      final Payload content,
      final AssetKind assetKind)
  {
    return saveAsset(path, blob, checksums, content, assetKind);
  }

  /**
   * The component is created first so that the tag asset, stored at the v1 tag path, is attached
   * to it; the asset attributes become its docker attributes when the asset is new.
   */
  @Override
  public Content putTag(
      final String name,
      final String tag,
      final Payload payload,
      final Map<String, Object> assetAttributes,
      final Map<String, Object> componentAttributes)
  {
    try (TempBlob blob = blobs().ingest(payload, DockerFacetUtils.HASH_ALGORITHMS)) {
      FluentComponent tagComponent = getOrCreateComponent(name, tag, componentAttributes);
      return saveAssetWithAttributes(
          assetPath(v1tagName(name, tag)),
          null,
          blob,
          payload,
          AssetKind.TAG,
          assetAttributes,
          tagComponent);
    }
  }

  /**
   * The digest is passed along, so pushing a different manifest under the same tag rewrites
   * content_digest on the existing tag asset.
   */
  @Override
  public Content putManifestByTag(
      final String name,
      final String tag,
      final DockerDigest digest,
      final Payload content)
  {
    try (TempBlob blob = blobs().ingest(content, DockerFacetUtils.HASH_ALGORITHMS)) {
      FluentComponent tagComponent = getOrCreateComponent(name, tag, new HashMap<>());
      return saveAssetWithAttributes(
          assetPath(tagName(name, tag)),
          digest,
          blob,
          content,
          AssetKind.MANIFEST,
          new HashMap<>(),
          tagComponent);
    }
  }

  /**
   * If an asset with a blob already exists at the digest path, it is only marked cached and
   * returned with its stored digest, and the freshly ingested blob goes unused. A missing asset,
   * an asset without a blob, or an empty download (orElse(null) turns into an empty Optional)
   * falls through to saving a new asset.
   */
  @Override
  public Content putManifestByDigest(final String name, final DockerDigest digest, final Payload content) {
    try (TempBlob blob = blobs().ingest(content, DockerFacetUtils.HASH_ALGORITHMS)) {
      String path = assetPath(manifestName(name, digest));
      return assets().path(path)
          .find()
          .flatMap(
              asset -> asset.blob()
                  .map(blobRef -> {
                    FluentAsset fluentAsset = asset.markAsCached(content);
                    return facet(DockerContentFacet.class)
                        .download(fluentAsset)
                        .orElse(null);
                  })
                  .map(downloadedContent -> {
                    // The header is copied only when the asset has a docker attribute map.
                    if (asset.attributes().contains("docker")) {
                      String dockerDigest = asset.attributes("docker").get("content_digest", String.class);
                      downloadedContent.getAttributes().set("Docker-Content-Digest", dockerDigest);
                    }
                    return downloadedContent;
                  }))
          .orElseGet(
              () -> saveAssetWithAttributes(
                  path,
                  digest,
                  blob,
                  content,
                  AssetKind.MANIFEST,
                  new HashMap<>(),
                  null));
    }
  }

  /**
   * The path is derived from the digest, and for BLOB kind the ingested content must hash to that
   * digest.
   */
  @Override
  public Content putBlob(
      final DockerDigest digest,
      final Payload content,
      final AssetKind assetKind,
      final Map<String, Object> attributes)
  {
    try (TempBlob blob = blobs().ingest(content, DockerFacetUtils.HASH_ALGORITHMS)) {
      return saveAssetWithAttributes(assetPath(blobName(digest)), digest, blob, content, assetKind, attributes, null);
    }
  }

  /**
   * Computes the content type and checksums from the file on disk, then hard-links the file into
   * blob storage instead of copying it; reading the file can throw IOException.
   */
  @Override
  public Content putHardLinkedBlob(
      final File blobLocation,
      final DockerDigest digest,
      final Payload content,
      final AssetKind assetKind) throws IOException
  {
    final String assetPath = assetPath(blobName(digest));

    final String contentType = getContentType(blobLocation, assetPath);

    // The result must include SHA1, because the hard-link ingest below is keyed on it.
    final Map<HashAlgorithm, HashCode> checksums = hashAlgorithmHelper
        .calculateChecksums(blobLocation, HASH_ALGORITHMS);

    final Blob blob = hardLinkHelper.ingestHardLink(getRepository(),
        blobLocation,
        checksums.get(HashAlgorithm.SHA1),
        contentType);

    return saveAsset(assetPath, blob, checksums, content, assetKind);
  }

  /**
   * Finds components by name whose attribute text contains the layer id after "docker", keeps those
   * whose layerId is this layer (the text match also hits ids inside another tag's ancestry), and
   * writes the ancestry only where it differs, to avoid needless updates.
   */
  @Override
  public void putAncestry(final String name, final String layerId, final List<String> ancestry) {
    String where = format("%s=#{filterParams.nameFilter} AND %s LIKE #{filterParams.layerId}",
        P_NAME,
        "attributes" + AS_TEXT);

    Map<String, Object> sqlParams = new HashMap<>();
    sqlParams.put("nameFilter", name);
    // For layerId abc the pattern is %docker%layerId%abc%, a loose text match that the loop then
    // narrows to exact matches.
    sqlParams.put("layerId", "%docker%layerId%" + layerId + "%");

    FluentQuery<FluentComponent> fluentComponentFluentQuery = components().byFilter(where, sqlParams);

    Iterable<FluentComponent> tagComponents = Continuations.iterableOf(fluentComponentFluentQuery::browse);

    for (FluentComponent tagComponent : tagComponents) {
      Map<String, Object> formatAttributes = tagComponent.attributes().child("docker").backing();
      if (!layerId.equals(formatAttributes.get("layerId"))) {
        continue;
      }

      // A missing ancestry counts as different, so it is always written the first time.
      List<String> currentAncestry = (List<String>) formatAttributes.get("layerAncestry");
      if (currentAncestry == null || !currentAncestry.equals(ancestry)) {
        formatAttributes.put("layerAncestry", ancestry);
        tagComponent.withAttribute("docker", formatAttributes);
      }
    }
  }

  /**
   * Uses a LIKE pattern such as %docker%content_digest%sha256:x% over the attributes text and
   * returns the first match of the browse, or null when nothing matches.
   */
  @Override
  public FluentAsset findAssetByContentDigest(DockerDigest digest) {
    String where = format("%s LIKE #{filterParams.digest}", "attributes" + AS_TEXT);
    Map<String, Object> parameters = new HashMap<>();
    parameters.put("digest", "%docker%content_digest%" + digest + "%");

    Iterator<FluentAsset> assets = findAssets(where, parameters).iterator();
    return assets.hasNext() ? assets.next() : null;
  }

  /**
   * For parent id p1, the H2 pattern expects "parent":"p1" with no space after the colon and the
   * Postgres one expects a space, so either store matches.
   */
  @Override
  public Iterable<FluentAsset> findV1ChildAssets(String parentLayerId) {
    Map<String, Object> parameters = new HashMap<>();
    parameters.put("h2_parent_pattern", "%docker%parent\":\"" + parentLayerId + "\"%");
    parameters.put("postgres_parent_pattern", "%docker%parent\": \"" + parentLayerId + "\"%");

    return findAssets(V1_CHILD_ASSETS_FILTER, parameters);
  }

  /**
   * Returns null when no row exists for the digest; ACCEPT_SINGLE_VALUE_AS_ARRAY lets a stored
   * single string be read back as a one-element list.
   */
  @Override
  public List<String> getForeignLayerUrls(final String digest) throws JsonProcessingException {
    Objects.requireNonNull(digest);
    try (final DataSession<?> session = openSession()) {
      final DockerForeignLayersDAO dao = session.access(DockerForeignLayersDAO.class);
      final DockerForeignLayersData foreignLayerUrls = dao.getForeignLayerUrls(digest);
      ObjectMapper mapper = new ObjectMapper();
      mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
      return foreignLayerUrls == null
          ? null
          : mapper.readValue(foreignLayerUrls.getUrls(), new TypeReference<List<String>>(){});
    }
  }

  /**
   * Selects components whose attributes text mentions layerId and whose last_updated is earlier
   * than the offset, which is put into the SQL as its ISO string; results come one page of
   * BATCH_SIZE at a time.
   */
  @Override
  public Continuation<FluentComponent> getV1ComponentsBeforeOffset(OffsetDateTime offsetTime, String continuationToken) {
    String where = format("%s LIKE ('%s%s%s') AND %s < '%s'",
        "attributes" + AS_TEXT, "%", "layerId", "%",
        LAST_UPDATED, offsetTime.toString());

    FluentQuery<FluentComponent> fluentComponentFluentQuery = components().byFilter(where, new HashMap<>());

    return fluentComponentFluentQuery.browse(BATCH_SIZE, continuationToken);
  }

  /**
   * The list is stored as one JSON array string under the digest, and the transaction is committed
   * explicitly before the session is closed.
   */
  @Override
  public void updateForeignLayerUrls(final String digest, final List<String> urls) throws JsonProcessingException {
    Objects.requireNonNull(digest);
    Objects.requireNonNull(urls);
    try (final DataSession<?> session = openSession()) {
      final DockerForeignLayersDAO dao = session.access(DockerForeignLayersDAO.class);
      ObjectMapper mapper = new ObjectMapper();
      String urlsAsJsonString = mapper.writeValueAsString(urls);

      DockerForeignLayersData data = new DockerForeignLayersData();
      data.setDigest(digest);
      data.setUrls(urlsAsJsonString);

      dao.updateForeignLayerUrls(data);
      session.getTransaction().commit();
    }
  }

  /**
   * Content counts as new only while its attributes map is empty, so content saved without any
   * attributes is treated as new again on the next save.
   */
  private boolean isNewRepositoryContent(final RepositoryContent repositoryContent) {
    return repositoryContent.attributes().isEmpty();
  }

  /**
   * Compares both digests in their string form, for example sha256:abc against the algorithm name
   * joined to the computed hex.
   */
  private boolean isInvalidBlobDigest(final DockerDigest digest, final HashCode contentDigest) {
    return (digest != null && contentDigest != null) &&
        !digest.toString()
            .equals(new DockerDigest(DOCKER_DIGEST_ALGORITHM.name(), contentDigest.toString()).toString());
  }

  /**
   * Picks the repository's validator and reads strictContentTypeValidation from the storage
   * settings, defaulting to false; the stream supplier opens the file only when the validator asks
   * for it.
   */
  private String getContentType(final File file, final String contentName) {
    final AssetBlobValidator assetBlobValidator = assetBlobValidators.selectValidator(getRepository());
    final Boolean strictContentTypeValidation = getRepository().getConfiguration().attributes("storage")
        .get("strictContentTypeValidation", Boolean.class, Boolean.FALSE);
    Objects.requireNonNull(strictContentTypeValidation);
    return assetBlobValidator.determineContentType(strictContentTypeValidation,
        () -> new BufferedInputStream(Files.newInputStream(file.toPath())), contentName, null);
  }
}
