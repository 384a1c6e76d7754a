/*
 * Parses Docker V2 manifest JSON into a V2Manifest, computes manifest digests, checks that
 * referenced blobs exist, and rewrites schema 2 image manifests as schema 1 for clients that ask
 * for it. readManifest is the shared entry point: it picks the schema and media type from
 * schemaVersion, the signatures key, the shape of the manifest and the given content type. The
 * downgrade path reads the manifest and loads its config blob from the repository's content facet.
 * It stores a fixed empty layer blob when the config history needs one, and serializes the
 * downgrader's result with the shared MAPPER.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.base.Preconditions;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.http.ParseException;
import org.apache.http.entity.ContentType;
import org.joda.time.DateTime;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerFacetUtils;
import org.sonatype.nexus.repository.docker.internal.MediaType;
import org.sonatype.nexus.repository.docker.internal.V2Error;
import org.sonatype.nexus.repository.docker.internal.V2Exception;
import org.sonatype.nexus.repository.docker.internal.V2Manifest;
import org.sonatype.nexus.repository.docker.internal.V2ManifestConfig;
import org.sonatype.nexus.repository.docker.internal.V2ManifestConfigDowngrader;
import org.sonatype.nexus.repository.docker.internal.V2ManifestSchema1;
import org.sonatype.nexus.repository.docker.internal.V2ManifestSchema2;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;

/**
 * Utility class to read Docker V2 manifests and perform common operations.
 */
@Named
public class V2ManifestUtilImpl
    extends ComponentSupport
    implements V2ManifestUtil
{
  /**
   * Matches from a comma before the "signatures" key through the last ']' in the text; (?s) lets
   * '.' cross newlines, and the greedy '.*' runs to the final bracket.
   */
  private static final String SIGNATURE_BLOCK = "(?s),\\s*\"signatures\".*]";

  /**
   * Used for both parsing and writing; the INDENT_OUTPUT setting in the static block makes
   * downgraded manifests pretty-printed.
   */
  static final ObjectMapper MAPPER = new ObjectMapper();

  static {
    MAPPER.enable(SerializationFeature.INDENT_OUTPUT);
  }

  private static final String CONFIG = "config";

  private static final String MEDIA_TYPE = "mediaType";

  /**
   * Content of the empty layer blob that insertEmptyLayerIfNeeded stores under EMPTY_BLOB_DIGEST.
   */
  private static final byte[] EMPTY_BLOB_BYTES = {31, -117, 8, 0, 0, 9, 110, -120, 0, -1, 98, 24, 5, -93, 96, 20, -116, 88, 0, 8, 0, 0, -1, -1, 46, -81, -75, -17, 0, 4, 0, 0};

  private final V2ManifestConfigDowngrader v2ManifestConfigDowngrader;

  @Inject
  public V2ManifestUtilImpl(final V2ManifestConfigDowngrader v2ManifestConfigDowngrader) {
    this.v2ManifestConfigDowngrader = Preconditions.checkNotNull(v2ManifestConfigDowngrader);
  }

  /**
   * Rejects a null supplier or name, while contentType may be null; the supplier is opened once
   * for parsing.
   */
  @Override
  public V2Manifest readManifest(final InputStreamSupplier manifestContent,
                                 final String name,
                                 @Nullable String contentType) throws IOException
  {
    Preconditions.checkNotNull(manifestContent);
    Preconditions.checkNotNull(name);
    log.debug("Parsing manifest {} of type {}", name, contentType != null ? contentType : "unspecified");
    try {
      // The whole document is read into a generic map; malformed JSON throws
      // JsonProcessingException, which becomes ManifestInvalid below.
      Map<String, Object> manifest = MAPPER.readValue(manifestContent.get(), DockerFacetUtils.JSON_AS_MAP_TYPE_REF);

      Object schemaVersion = manifest.get("schemaVersion");

      V2Manifest result;
      // The schema 1 media type depends only on whether a signatures key is present: signed
      // manifests get prettyjws and unsigned ones plain JSON, and contentType is not consulted.
      if (V2Manifest.V2_MANIFEST_SCHEMA1_VERSION.equals(schemaVersion)) {
        if (manifest.containsKey("signatures")) {
          result = new V2Manifest(V2Manifest.SchemaVersion.Schema1, "application/vnd.docker.distribution.manifest.v1+prettyjws", manifest);
        }
        else {
          result = new V2Manifest(V2Manifest.SchemaVersion.Schema1, "application/vnd.docker.distribution.manifest.v1+json", manifest);
        }
      }
      else if (V2Manifest.V2_MANIFEST_SCHEMA2_VERSION.equals(schemaVersion)) {
        // Manifest lists return at once with an empty layer list, so the layer extraction below
        // runs only for single image manifests.
        if (isManifestList(manifest)) {
          String mediaType = resolveMediaType(contentType, manifest, MediaType.IMAGE_INDEX);
          return new V2Manifest(V2Manifest.SchemaVersion.Schema2, mediaType, manifest, Collections.emptyList());
        }
        else {
          String mediaType = resolveMediaType(contentType, manifest, MediaType.IMAGE_MANIFEST);
          result = new V2Manifest(V2Manifest.SchemaVersion.Schema2, mediaType, manifest);
        }
      }
      else {
        // Any other value, including a missing schemaVersion (null), is rejected.
        throw new V2Exception.ManifestInvalid("Invalid manifest " + name + ": unknown 'schemaVersion' " + schemaVersion);
      }

      // Layers come from fsLayers for schema 1 and from layers for schema 2; the entry is written
      // back to JSON and read again to bind it to the typed layer list.
      result.setLayers(MAPPER.readValue(
          MAPPER.writeValueAsString(manifest.get(V2Manifest.V2_MANIFEST_SCHEMA1_VERSION.equals(schemaVersion) ? "fsLayers" : "layers")),
          DockerFacetUtils.DOCKER_LAYERS_TYPE_REF));

      return result;
    }
    catch (JsonProcessingException e) {
      log.debug("Parsing manifest {} failed, due to processing exception", name, e);
      throw new V2Exception.ManifestInvalid("Corrupt manifest " + name + ": " + e.getMessage());
    }
  }

  /**
   * Returns either the original content unchanged or new schema 1 content; a downgrade needs the
   * config blob to be in the repository.
   */
  @SuppressWarnings("squid:S3776")
  @Override
  public Content mayDowngrade(
      final Content manifestContent,
      final String name,
      final String tag,
      final V2Manifest.SchemaVersion clientPreference,
      final Repository repository) throws IOException
  {
    log.debug("Downgrade manifest check on {}:{}", name, tag);
    V2Manifest manifest = readManifestContent(manifestContent, name);

    if (downgradeRequired(clientPreference, manifest)) {
      log.debug("Downgrading manifest on {}:{} based on client preference", name, tag);

      V2ManifestSchema2 schemaV2 = getManifestSchemaV2(manifest.getManifest());
      V2ManifestConfig config = loadConfigurationFile(schemaV2, repository);
      // Makes sure the empty layer blob exists before the schema 1 manifest is built, whenever the
      // config history has an empty_layer entry.
      insertEmptyLayerIfNeeded(config, repository);

      V2ManifestSchema1 downgradedManifest = v2ManifestConfigDowngrader.downgrade(config, schemaV2, name, tag);
      log.debug("Downgraded manifest = {}", downgradedManifest);

      Content content = new Content(
          new BytesPayload(
              MAPPER.writeValueAsBytes(downgradedManifest),
              "application/vnd.docker.distribution.manifest.v1+json"));
      // The new content is stamped with cache info for the current time.
      content.getAttributes().set(CacheInfo.class, new CacheInfo(DateTime.now(), null));
      return content;
    }
    else {
      log.debug("Downgrade not needed on {}:{}", name, tag);
      return manifestContent;
    }
  }

  /**
   * Builds only what the downgrade uses: the config entry carries just the config digest, with an
   * empty media type and zero size, plus the layer list.
   */
  private static V2ManifestSchema2 getManifestSchemaV2(final Map<String, Object> manifest) {
    return new V2ManifestSchema2(V2Manifest.V2_MANIFEST_SCHEMA2_VERSION, (String) manifest.get("v2ManifestSchema2"),
        new V2ManifestSchema2.Config("", 0L, getDigest(manifest), null, null),
        getLayers(manifest), null);
  }

  private static List<V2ManifestSchema2.Config> getLayers(final Map<String, Object> manifest) {
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> layers = (List<Map<String, Object>>) manifest.get("layers");
    // Each layer map becomes a Config; a missing size becomes 0, and the size is parsed from its
    // string form, so JSON integers and longs both work. A manifest with no layers entry throws
    // NullPointerException here.
    return layers
        .stream()
        .map(layer ->
            new V2ManifestSchema2.Config(
                (String) layer.get(MEDIA_TYPE),
                layer.get("size") != null ? Long.parseLong(layer.get("size").toString()) : 0L,
                (String) layer.get("digest"),
                layer.get("annotations") != null ? (Map<String, String>) layer.get("annotations") : null,
                layer.get("urls") != null ? (List<String>) layer.get("urls") : null)
        )
        .collect(Collectors.toList());
  }

  /**
   * Requires a config object holding a digest string.
   */
  private static String getDigest(final Map<String, Object> manifest) {
    // noinspection unchecked
    return (String) ((Map<String, Object>) manifest.get(CONFIG)).get("digest");
  }

  @Override
  public DockerDigest manifestDigest(final InputStreamSupplier manifestContent) throws IOException {
    try (InputStream inputStream = manifestContent.get()) {
      String manifest = CharStreams.toString(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
      // Signatures are removed in two passes: a block followed by a blank line is first replaced
      // by a single newline, then any remaining block is removed. The digest is taken over the
      // remaining UTF-8 text, so an unsigned manifest hashes as it is.
      manifest = manifest.replaceAll(SIGNATURE_BLOCK + "\n\n", "\n").replaceAll(SIGNATURE_BLOCK, "");
      return new DockerDigest(
          DockerFacetUtils.DOCKER_DIGEST_ALGORITHM.name(),
          DockerFacetUtils.DOCKER_DIGEST_ALGORITHM.function().hashString(manifest, StandardCharsets.UTF_8).toString());
    }
  }

  @Override
  public Map<String, DockerDigest> multipleManifestDigest(InputStreamSupplier manifestContent) throws IOException {
    try (InputStream inputStream = manifestContent.get()) {
      String manifest = CharStreams.toString(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

      Map<String, DockerDigest> dockerDigests = new HashMap<>();
      // DEFAULT_DIGEST hashes the exact text as received, signatures included.
      dockerDigests.put(
          DEFAULT_DIGEST,
          new DockerDigest(
              DockerFacetUtils.DOCKER_DIGEST_ALGORITHM.name(),
              DockerFacetUtils.DOCKER_DIGEST_ALGORITHM.function().hashString(manifest, StandardCharsets.UTF_8).toString())
      );
      // manifestDigest opens the supplier again, so the supplier must return a new stream on each
      // get(); this entry holds the digest with signatures stripped.
      dockerDigests.put(SIGNATURE_REPLACED_DIGEST, manifestDigest(manifestContent));

      return dockerDigests;
    }
  }

  @Override
  public boolean shouldDowngrade(final Content manifestContent,
                                 final String name,
                                 final V2Manifest.SchemaVersion clientPreference) throws IOException
  {
    // Makes the same check as mayDowngrade without building anything.
    V2Manifest v2Manifest = readManifest(manifestContent::openInputStream, name, manifestContent.getContentType());
    return downgradeRequired(clientPreference, v2Manifest);
  }

  @Override
  public DockerDigest findConfigDigest(final Content manifestContent, final String name) throws IOException {
    V2Manifest v2Manifest = readManifestContent(manifestContent, name);
    // Only schema 2 manifests name a config blob, so anything else is refused before the map is
    // read.
    if (v2Manifest.getSchemaVersion() != V2Manifest.SchemaVersion.Schema2) {
      throw new IllegalStateException("Config file is not specified in schemaVersion: " +
          v2Manifest.getSchemaVersion());
    }

    V2ManifestSchema2 schemaV2 = getManifestSchemaV2(v2Manifest.getManifest());
    return DockerDigest.parse(schemaV2.config().digest());
  }

  @Override
  public void validateManifest(
      final Repository repository,
      final String name,
      @Nullable final String tag,
      final V2Manifest v2Manifest)
  {
    List<V2Error> errors = new ArrayList<>();
    // Structural errors from the manifest come first, and missing references are added to the same
    // list, so one exception reports them all.
    v2Manifest.validateManifest(errors, name, tag);

    List<DockerDigest> digests = v2Manifest.referencedDigests();
    if (!digests.isEmpty()) {
      for (DockerDigest digest : digests) {
        String layerBlob = DockerFacetUtils.blobName(digest);
        // A reference counts as present if it exists either as a blob or as a manifest stored
        // under this image name.
        Optional<FluentAsset> layerAsset = DockerFacetDatabaseUtils.findAsset(repository,
            DockerFacetDatabaseUtils.assetPath(layerBlob));
        Optional<FluentAsset> manifestAsset = DockerFacetDatabaseUtils.findAsset(repository,
            DockerFacetDatabaseUtils.assetPath(DockerFacetUtils.manifestName(name, digest)));
        if (layerAsset.isEmpty() && manifestAsset.isEmpty()) {
          log.error(
              "Manifest refers to missing layer: {} for: {}/{} in repository {}",
              digest, name, tag, repository);
          errors.add(V2Error.BLOB_UNKNOWN.withDetail(digest.toString()));
        }
      }
    }

    if (!errors.isEmpty()) {
      // All collected errors are sent together with status 400.
      throw new V2Exception("Invalid Manifest", 400, errors);
    }
  }

  /**
   * Inserts an empty layer into the repository if it isn't present yet and the manifest config history
   * contains an empty layer.
   *
   * @param manifestConfig retrieved from the request
   * @param repository to insert the layer in
   */
  void insertEmptyLayerIfNeeded(final V2ManifestConfig manifestConfig, final Repository repository) {
    // find empty layer
    if (manifestConfig.history().stream().anyMatch(map -> map.containsKey("empty_layer"))) {
      // The facet is looked up on each call from the repository argument.
      DockerContentFacet dockerContentFacet = repository.facet(DockerContentFacet.class);

      DockerDigest emptyBlobDigest = DockerDigest.parse(EMPTY_BLOB_DIGEST);
      Optional<Content> emptyBlob = dockerContentFacet.get(
          DockerFacetDatabaseUtils.assetPath(DockerFacetUtils.blobName(emptyBlobDigest)));

      // The blob is stored only when absent, so repeated downgrades do not write it again.
      if (emptyBlob.isEmpty()) {
        dockerContentFacet.putBlob(
            emptyBlobDigest,
            new Content(new BytesPayload(EMPTY_BLOB_BYTES, "application/vnd.docker.image.rootfs.diff.tar.gzip")),
            AssetKind.BLOB,
            new HashMap<>());
      }
    }
  }

  /**
   * Finds the config blob by its content digest, not by path, and parses it; a missing asset
   * throws BlobNotFound with that digest.
   */
  static V2ManifestConfig loadConfigurationFile(final V2ManifestSchema2 schemaV2, final Repository repository)
      throws IOException
  {
    DockerContentFacet dockerContentFacet = repository.facet(DockerContentFacet.class);
    DockerDigest digest = DockerDigest.parse(schemaV2.config().digest());
    FluentAsset configAsset = dockerContentFacet.findAssetByContentDigest(digest);

    if (configAsset == null) {
      throw new V2Exception.BlobNotFound(digest);
    }

    return MAPPER.readValue(configAsset.download().openInputStream(), V2ManifestConfig.class);
  }

  private V2Manifest readManifestContent(final Content manifestContent, final String manifestName) throws IOException {
    return readManifest(manifestContent::openInputStream, manifestName, manifestContent.getContentType());
  }

  private static boolean isManifestList(final Map<String, Object> manifest) {
    // A manifest counts as a list if its mediaType matches the image index type, or if it has a
    // manifests key whatever its mediaType.
    return (manifest.containsKey(MEDIA_TYPE) && MediaType.IMAGE_INDEX.matches((String) manifest.get(MEDIA_TYPE)))
        || (manifest.containsKey("manifests"));
  }

  /**
   * If the content type is generic like JSON we try to find a more specific MIME type.
   */
  private String resolveMediaType(
      final String contentType,
      final Map<String, Object> manifest,
      final MediaType mediaType)
  {
    // Keeps the given content type unless it parses as application/json.
    String type = contentType;
    try {
      ContentType parsedType = ContentType.parse(contentType);
      if ("application/json".equals(parsedType.getMimeType())) {
        String mt = null;
        if (manifest != null && manifest.containsKey(MEDIA_TYPE)) {
          mt = (String) manifest.get(MEDIA_TYPE);
        }
        else {
          // With no top-level mediaType, the config's mediaType decides, and a missing config
          // leaves it null.
          mt = manifest.get(CONFIG) != null ? (String) ((Map) manifest.get(CONFIG)).get(MEDIA_TYPE) : null;
        }
        // For example, content type application/json with mediaType
        // application/vnd.docker.distribution.manifest.v2+json gives the Docker form of the passed
        // type; any other or missing media type gives the OCI form.
        if (mt != null && mt.startsWith("application/vnd.docker")) {
          type = mediaType.dockerMediaType;
        }
        else {
          type = mediaType.ociMediaType;
        }
      }
    }
    catch (ParseException | IllegalArgumentException e) {
      // A type that does not parse, or no type at all, is kept as given, not rejected.
      log.warn("Invalid contentType {}", contentType);
    }
    return type;
  }

  private static boolean downgradeRequired(final V2Manifest.SchemaVersion clientPreference, final V2Manifest v2Manifest) {
    // A downgrade happens only when the client prefers schema 1, the manifest is schema 2, and it
    // is neither an image index nor an OCI image manifest.
    return V2Manifest.SchemaVersion.Schema1 == clientPreference &&
        V2Manifest.SchemaVersion.Schema2 == v2Manifest.getSchemaVersion() &&
        !MediaType.IMAGE_INDEX.matches(v2Manifest.getMediaType()) &&
        !"application/vnd.oci.image.manifest.v1+json".equals(v2Manifest.getMediaType());
  }
}
