/*
 * Imports single files from an export or registry-layout directory into a hosted docker
 * repository. handle checks content permission on the path, strips a segment-leading library/,
 * classifies the path as a v1, v2 or export-layout asset, and dispatches to one handler. That
 * handler wraps the file in a payload with a fixed content type and calls the repository's
 * DockerHostedFacet. Blobs go through a begin-then-complete blob upload tied by the returned uuid,
 * optionally hard-linking the file. Manifests are imported by tag or by digest depending on the
 * reference. Component uploads and UI uploads are declined, while export import is supported.
 */
package org.sonatype.nexus.repository.docker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerHostedFacet;
import org.sonatype.nexus.repository.docker.internal.UploadCompletion;
import org.sonatype.nexus.repository.importtask.ImportFileConfiguration;
import org.sonatype.nexus.repository.rest.UploadDefinitionExtension;
import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.VariableResolverAdapter;
import org.sonatype.nexus.repository.upload.ComponentUpload;
import org.sonatype.nexus.repository.upload.UploadDefinition;
import org.sonatype.nexus.repository.upload.UploadHandlerSupport;
import org.sonatype.nexus.repository.upload.UploadResponse;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.matchers.token.TokenParser;
import org.sonatype.nexus.repository.view.payloads.PathPayload;

@Named("docker")
@Singleton
public class DockerUploadHandler
    extends UploadHandlerSupport
{
  /**
   * Segment-leading occurrences are dropped before classification, so imports land without this
   * namespace.
   */
  private static final String LIBRARY_NAMESPACE_PREFIX = "library/";

  // matches /v1/images/<shasum>/json
  private static final TokenParser v1ImageMetadataPathParser = new TokenParser(
      "{prefix:/?}v1/images/{layerId}/json"
  );
  // matches /v1/images/<shasum>/layer
  private static final TokenParser v1ImageContentPathParser = new TokenParser(
      "{prefix:/?}v1/images/{layerId}/layer"
  );
  // matches /v1/repositories/<name>/tags/<tag>
  private static final TokenParser v1TagPathParser = new TokenParser(
      "{prefix:/?}v1/repositories/{name:.+}/tags/{tag}"
  );
  // matches /v1/repositories/<name>/images
  private static final TokenParser v1ImagesIndexPathParser = new TokenParser(
      "{prefix:/?}v1/repositories/{name:.+}/images"
  );
  // matches /v2/<name>/manifests/<reference>
  private static final TokenParser v2ManifestPathParser = new TokenParser(
      "{prefix:/?}v2/{name:.+}/manifests/{tag}"
  );
  // matches export format manifest
  private static final TokenParser exportManifestPathParser = new TokenParser(
      "{prefix:/?}{name:.+}/{tag}/manifest.json"
  );
  // matches export format manifest list
  private static final TokenParser exportManifestListPathParser = new TokenParser(
      "{prefix:/?}{name:.+}/{tag}/list.manifest.json"
  );
  // matches export format blob
  private static final TokenParser exportBlobPathParser = new TokenParser(
      "{name:.+}/{tag}/{alg}__{hash:[^/\\.]+}"
  );

  /**
   * Path kinds found by importAssetType; handle maps each to exactly one handler, and UNKNOWN
   * imports nothing.
   */
  enum ImportAssetType
  {
    UNKNOWN,
    V1_LAYER_METADATA,
    V1_LAYER_CONTENT,
    V1_IMAGES_INDEX,
    V1_TAG,
    V2_BLOB,
    V2_MANIFEST,
    /**
     * Export layout: <name>/<tag>/<alg>__<hash> for blobs and <name>/<tag>/manifest.json or
     * list.manifest.json for manifests.
     */
    EXPORT_BLOB,
    EXPORT_MANIFEST,
    EXPORT_MANIFEST_LIST
  }

  private final ContentPermissionChecker contentPermissionChecker;

  private final VariableResolverAdapter variableResolverAdapter;
  /**
   * Reads only export manifest lists; one instance is shared by all calls on this singleton.
   */
  private final ObjectMapper mapper = new ObjectMapper();
  /**
   * Because this is always true, the permission-check path in handle always gets a leading '/'.
   */
  private final boolean datastoreEnabled;
  /**
   * Built on the first getDefinition call and reused after that.
   */
  private UploadDefinition definition;

  @Inject
  public DockerUploadHandler(
      final ContentPermissionChecker contentPermissionChecker,
      @Named("simple") final VariableResolverAdapter variableResolverAdapter,
      final Set<UploadDefinitionExtension> uploadDefinitionExtensions)
  {
    super(uploadDefinitionExtensions);
    this.contentPermissionChecker = contentPermissionChecker;
    this.variableResolverAdapter = variableResolverAdapter;
    this.datastoreEnabled = true; // not configurable, this handler is always in datastore mode
  }

  @Override
  public ContentPermissionChecker contentPermissionChecker() {
    return contentPermissionChecker;
  }

  @Override
  public VariableResolverAdapter getVariableResolverAdapter() {
    return variableResolverAdapter;
  }

  @Override
  public UploadResponse handle(
      final Repository repository, final ComponentUpload upload) throws IOException
  {
    // Multi-file component uploads are refused outright; only the file-import overloads below do
    // work.
    throw new UnsupportedOperationException();
  }

  @Override
  public Content handle(
      final Repository repository, final File content, final String path)
      throws IOException
  {
    // Each argument must be non-null; a NullPointerException is thrown before any configuration or
    // permission check.
    Preconditions.checkNotNull(repository);
    Preconditions.checkNotNull(content);
    Preconditions.checkNotNull(path);
    return handle(new ImportFileConfiguration(repository, content, path));
  }

  @Override
  public Content handle(final ImportFileConfiguration configuration) throws IOException {
    Preconditions.checkNotNull(configuration);
    // Hard linking only affects v1 layer content and the two blob handlers; manifests and indexes
    // are always read through a payload.
    final boolean hardLinkingEnabled = configuration.isHardLinkingEnabled();
    Repository repository = configuration.getRepository();
    File content = configuration.getFile();

    String assetName = configuration.getAssetName();
    // Permission is checked on the name before library/ is stripped, so importing
    // 'v2/library/nginx/manifests/latest' is checked as '/v2/library/nginx/manifests/latest'.
    String path = (datastoreEnabled) ? StringUtils.prependIfMissing(assetName, "/") : assetName;
    ensurePermitted(repository.getName(), "docker", path, Collections.emptyMap());

    // Every handler writes through this one facet of the repository.
    DockerHostedFacet dockerHostedFacet = repository.facet(DockerHostedFacet.class);
    Content result = null;

    // strip library/ path off DockerHub in import paths
    assetName = fixDockerHubLibraryPath(assetName);

    // Classification and the handlers see the stripped name, so the example above is dispatched as
    // 'v2/nginx/manifests/latest', a V2_MANIFEST.
    switch (importAssetType(assetName)) {
      case V1_LAYER_METADATA:
        result = handleV1LayerMetadata(dockerHostedFacet, assetName, content);
        break;
      case V1_LAYER_CONTENT:
        result = handleV1LayerContent(dockerHostedFacet, assetName, content, hardLinkingEnabled);
        break;
      case V1_IMAGES_INDEX:
        result = handleV1ImagesIndex(dockerHostedFacet, assetName, content);
        break;
      case V1_TAG:
        result = handleV1Tags(dockerHostedFacet, assetName, content);
        break;
      case V2_BLOB:
        result = handleV2Blob(dockerHostedFacet, assetName, content, hardLinkingEnabled);
        break;
      case V2_MANIFEST:
        result = handleV2Manifest(dockerHostedFacet, assetName, content);
        break;
      case EXPORT_MANIFEST:
        result = handleExportManifest(dockerHostedFacet, assetName, content);
        break;
      case EXPORT_MANIFEST_LIST:
        result = handleExportManifestList(dockerHostedFacet, assetName, content);
        break;
      case EXPORT_BLOB:
        result = handleExportBlob(dockerHostedFacet, assetName, content, hardLinkingEnabled);
        break;
      default:
        // Unrecognised paths log the file, not the path, and leave result null, so the caller gets
        // null rather than an error.
        log.info("can't determine asset type of {}, not importing", content);
        break;
    }

    // Also null when a manifest or manifest-list handler finds nothing to import.
    return result;
  }

  private Content handleV1LayerMetadata(
      final DockerHostedFacet dockerHostedFacet, final String path, final File content)
      throws IOException
  {
    // importAssetType only returns V1_LAYER_METADATA after this parser matched the same path, so
    // requireNonNull only trips on direct calls with another path.
    Map<String, String> parsedPath = Objects.requireNonNull(v1ImageMetadataPathParser.parse(path));
    // Try-with-resources closes the payload whether the facet call returns or throws.
    try (Payload payload = new PathPayload(content.toPath(), "application/json")) {
      return dockerHostedFacet.importV1LayerMetadata(parsedPath.get("layerId"), payload);
    }
  }

  private Content handleV1LayerContent(
      final DockerHostedFacet dockerHostedFacet,
      final String path, final File content, final boolean hardLinkingEnabled)
      throws IOException
  {
    // As in handleV1LayerMetadata, the earlier match in importAssetType makes a null parse
    // unexpected on the handle route.
    Map<String, String> parsedPath = Objects.requireNonNull(v1ImageContentPathParser.parse(path));

    try (Payload payload = new PathPayload(content.toPath(), "application/octet-stream")) {
      String layerId = parsedPath.get("layerId");
      // With hard linking, the file is imported by link instead of through the payload.
      if (hardLinkingEnabled) {
        return dockerHostedFacet.importV1LayerContent(layerId, payload, content);
      }
      return dockerHostedFacet.importV1LayerContent(layerId, payload);
    }
  }

  private Content handleV1ImagesIndex(
      final DockerHostedFacet dockerHostedFacet, final String path, final File content)
      throws IOException
  {
    // The name token may hold slashes, e.g. 'v1/repositories/team/app/images' gives name
    // 'team/app'.
    Map<String, String> parsedPath = Objects.requireNonNull(v1ImagesIndexPathParser.parse(path));

    try (Payload payload = new PathPayload(content.toPath(), "application/json")) {
      String name = parsedPath.get("name");
      return dockerHostedFacet.importV1ImagesIndex(name, payload);
    }
  }

  private Content handleV1Tags(
      final DockerHostedFacet dockerHostedFacet, final String path, final File content)
      throws IOException
  {
    // For 'v1/repositories/team/app/tags/latest', name is 'team/app' and tag is 'latest'.
    Map<String, String> parsedPath = Objects.requireNonNull(v1TagPathParser.parse(path));

    try (Payload payload = new PathPayload(content.toPath(), "application/json")) {
      String name = parsedPath.get("name");
      return dockerHostedFacet.importV1Tag(name, parsedPath.get("tag"), payload);
    }
  }

  private Content handleV2Blob(
      final DockerHostedFacet dockerHostedFacet,
      final String path, final File content, final boolean hardLinkingEnabled)
      throws IOException
  {
    // No path parser is used here, and the layer content type is fixed whatever the blob holds.
    try (Payload payload = new PathPayload(content.toPath(), "application/vnd.docker.image.rootfs.diff.tar.gzip")) {
      // '-' is passed as the name to both begin and complete, and the uuid returned here ties the
      // two calls together.
      String uuid = dockerHostedFacet.beginBlobUpload("-");
      // Taken from the last path segment, e.g. 'v2/-/blobs/sha256:abc' gives 'sha256:abc'.
      DockerDigest digest = digestFromPath(path);
      UploadCompletion uploadCompletion;
      // With hard linking the file itself is also handed to the facet; otherwise an empty Optional
      // is passed and the data comes only from the payload.
      if (hardLinkingEnabled) {
        uploadCompletion = dockerHostedFacet.completeBlobUpload(content, "-", uuid, digest, payload);
      } else {
        uploadCompletion = dockerHostedFacet.completeBlobUpload( "-", uuid, digest, Optional.empty(), payload);
      }
      return uploadCompletion.getContent();
    }
  }

  private Content handleV2Manifest(
      final DockerHostedFacet dockerHostedFacet, final String path, final File content)
      throws IOException
  {
    // Any v2 path without '/-/blobs/' is classed as a manifest, so a path that then fails this
    // parse returns null instead of throwing.
    Map<String, String> parsedPath = v2ManifestPathParser.parse(path);

    if (parsedPath == null || !parsedPath.containsKey("name") || !parsedPath.containsKey("tag")) {
      return null;
    }

    try (Payload payload = new PathPayload(content.toPath(), "application/json")) {
      String tag = parsedPath.get("tag");
      String name = parsedPath.get("name");
      // A reference with ':' is a digest, e.g. 'v2/app/manifests/sha256:abc' imports by digest
      // 'sha256:abc', while 'v2/app/manifests/1.0' imports by tag '1.0'.
      if (tag.contains(":")) {
        return dockerHostedFacet.importManifestByDigest(name, digestFromPath(path), payload);
      } else {
        return dockerHostedFacet.importManifestByTag(name, tag, payload);
      }
    }
  }

  private Content handleExportManifest(
      final DockerHostedFacet dockerHostedFacet, final String path, final File content)
      throws IOException
  {
    Map<String, String> parsedPath = exportManifestPathParser.parse(path);

    if (parsedPath == null || !parsedPath.containsKey("name") || !parsedPath.containsKey("tag")) {
      return null;
    }

    try (Payload payload = new PathPayload(content.toPath(), "application/vnd.docker.distribution.manifest.v2+json")) {
      String tag = parsedPath.get("tag");
      String name = parsedPath.get("name");
      // Export paths write ':' as '__', e.g. 'app/sha256__abc/manifest.json' imports by digest
      // 'sha256:abc' and 'app/1.0/manifest.json' by tag '1.0'.
      if (tag.contains("__")) {
        return dockerHostedFacet.importManifestByDigest(name, digestFromExportTag(tag), payload);
      } else {
        return dockerHostedFacet.importManifestByTag(name, tag, payload);
      }
    }
  }

  private Content handleExportManifestList(
      final DockerHostedFacet dockerHostedFacet, final String path, final File content)
      throws IOException
  {
    Map<String, String> parsedPath = exportManifestListPathParser.parse(path);

    if (parsedPath == null || !parsedPath.containsKey("name") || !parsedPath.containsKey("tag")) {
      return null;
    }

    // The list's own tag is kept and applied to whichever referenced manifest gets imported.
    String tag = parsedPath.get("tag");
    String name = parsedPath.get("name");

    log.debug("found a manifest list at {}, parsing to find actual manifests", content);

    // parse the list and import the first referenced manifest found next to it
    ExportManifestList exportManifestList = mapper.readValue(content, ExportManifestList.class);
    for (ExportManifestListEntry entry : exportManifestList.manifests) {
      // Each referenced manifest is looked for beside the tag directory, e.g. for
      // 'app/1.0/list.manifest.json' and digest 'sha256:abc' the file is
      // 'app/sha256__abc/manifest.json'.
      String escapedName = entry.digest.replace(":", "__");
      File manifestContent = new File(new File(content.getParentFile().getParentFile(), escapedName), "manifest.json");
      log.debug("looking for a manifest file at {}", manifestContent);
      // Entries with no file on disk are skipped; the first one found is imported under the list's
      // tag and the method returns, so later entries and the list itself are not imported.
      if (manifestContent.exists()) {
        log.debug("found a manifest file at {}, importing to {} by tag {}", manifestContent, name, tag);
        try (Payload payload = new PathPayload(manifestContent.toPath(), "application/vnd.docker.distribution.manifest.v2+json")) {
          return dockerHostedFacet.importManifestByTag(name, tag, payload);
        }
      }
    }

    // Null when the list has no entries or none of their manifest files exist.
    return null;
  }

  private Content handleExportBlob(
      final DockerHostedFacet dockerHostedFacet, final String path, final File content,
      final boolean hardLinkingEnabled)
      throws IOException
  {
    // importAssetType only returns EXPORT_BLOB after this parser matched, so the result is
    // non-null on that route.
    Map<String, String> parsedPath = Objects.requireNonNull(exportBlobPathParser.parse(path));

    try (Payload payload = new PathPayload(content.toPath(), "application/vnd.docker.image.rootfs.diff.tar.gzip")) {

      String uuid = dockerHostedFacet.beginBlobUpload("-");
      // The digest comes from the path tokens, e.g. 'app/1.0/sha256__abc' gives alg 'sha256' and
      // hash 'abc'; the hash token stops at '/' and '.'.
      DockerDigest digest = new DockerDigest(parsedPath.get("alg"), parsedPath.get("hash"));
      UploadCompletion uploadCompletion;
      // Same hard-link and upload steps as handleV2Blob.
      if (hardLinkingEnabled) {
        uploadCompletion = dockerHostedFacet.completeBlobUpload(content, "-", uuid, digest, payload);
      } else {
        uploadCompletion = dockerHostedFacet.completeBlobUpload( "-", uuid, digest, Optional.empty(), payload);
      }
      return uploadCompletion.getContent();
    }
  }

  @VisibleForTesting
  ImportAssetType importAssetType(final String path) {
    // Under v2 only '/-/blobs/' separates blobs from manifests; nothing else about the path is
    // checked here.
    if (path.startsWith("v2/") || path.startsWith("/v2/")) {
      if (path.contains("/-/blobs/")) {
        return ImportAssetType.V2_BLOB;
      }
      return ImportAssetType.V2_MANIFEST;
    }
    // The v1 patterns are tried in order, and a v1 path matching none returns UNKNOWN without
    // trying the export layouts.
    if (path.startsWith("v1/") || path.startsWith("/v1/")) {
      if (v1ImageMetadataPathParser.parse(path) != null) {
        return ImportAssetType.V1_LAYER_METADATA;
      }
      if (v1ImageContentPathParser.parse(path) != null) {
        return ImportAssetType.V1_LAYER_CONTENT;
      }
      if (v1ImagesIndexPathParser.parse(path) != null) {
        return ImportAssetType.V1_IMAGES_INDEX;
      }
      if (v1TagPathParser.parse(path) != null) {
        return ImportAssetType.V1_TAG;
      }
    } else {
      // Any path not under v1/ or v2/ is tried against the three export layouts, manifests first.
      if (exportManifestPathParser.parse(path) != null) {
        return ImportAssetType.EXPORT_MANIFEST;
      }
      if (exportManifestListPathParser.parse(path) != null) {
        return ImportAssetType.EXPORT_MANIFEST_LIST;
      }
      if (exportBlobPathParser.parse(path) != null) {
        return ImportAssetType.EXPORT_BLOB;
      }
    }
    return ImportAssetType.UNKNOWN;
  }

  @VisibleForTesting
  DockerDigest digestFromPath(final String path) {
    // Uses the text after the last '/', or the whole path when there is no '/'.
    int lastSeparator = path.lastIndexOf('/');
    String filename;
    if (lastSeparator == -1) {
      filename = path;
    } else {
      filename = path.substring(lastSeparator + 1);
    }

    return DockerDigest.parse(filename);
  }

  @VisibleForTesting
  DockerDigest digestFromExportTag(final String tag) {
    // Every '__' becomes ':', reversing the export escaping, e.g. 'sha256__abc' becomes
    // 'sha256:abc'.
    return DockerDigest.parse(tag.replace("__", ":"));
  }

  @Override
  public UploadDefinition getDefinition() {
    // Built once with the docker format name and cached in the field.
    if (definition == null) {
      definition = getDefinition("docker", false);
    }
    return definition;
  }

  @Override
  public boolean supportsUiUpload() {
    // UI upload is declined, in line with the component-upload handle that throws, while export
    // import below is enabled.
    return false;
  }

  @Override
  public boolean supportsExportImport() {
    return true;
  }

  /**
   * Reads only the digest of each entry; unknown fields are ignored so full manifest list
   * documents deserialize.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class ExportManifestList
  {
    public List<ExportManifestListEntry> manifests;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class ExportManifestListEntry
  {
    public String digest;
  }

  /**
   * Strips the first "library/" that starts a path segment, so "v2/mylibrary/app" is left alone.
   */
  private static String fixDockerHubLibraryPath(final String path) {
    // The contains test only skips the regex when 'library/' appears nowhere; replaceFirst keeps
    // the preceding '/' through $1, so 'v2/library/nginx/manifests/latest' becomes
    // 'v2/nginx/manifests/latest' and 'library/nginx/1.0/manifest.json' becomes
    // 'nginx/1.0/manifest.json'.
    if (path.contains(LIBRARY_NAMESPACE_PREFIX)) {
      return path.replaceFirst("(^|/)" + LIBRARY_NAMESPACE_PREFIX, "$1");
    }

    return path;
  }
}
